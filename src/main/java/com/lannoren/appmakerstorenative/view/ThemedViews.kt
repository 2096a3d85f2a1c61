/*
 * Declares a button and a tab layout that add nothing to their support-library bases;
 * @JvmOverloads gives them both the code-only and the XML-inflation constructors.
 */
package com.lannoren.appmakerstorenative.view

import android.content.Context
import android.support.design.widget.TabLayout
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet

class ThemedButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs)

class ThemedTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TabLayout(context, attrs)
