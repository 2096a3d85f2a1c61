/*
 * Declares TwitterResponse with a nested TwitterResponseList type; neither has members.
 */
package com.lannoren.appmakerstorenative.gadgets.twitter.realm

class TwitterResponse { class TwitterResponseList }
