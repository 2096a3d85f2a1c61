package com.lannoren.appmakerstorenative.utils

object WordUtils {

    // Turns an underscore-separated gadget key into one word with each part capitalized
    fun capitalizeGadgetKey(input: String): String {

        // Example: "news_feed" gives "NewsFeed"; only first letters change, empty parts vanish.
        return input.split("_").joinToString("") { part ->
            part.capitalize()
        }
    }

    fun capitalize(input: String): String {
        return input.capitalize()
    }
}
