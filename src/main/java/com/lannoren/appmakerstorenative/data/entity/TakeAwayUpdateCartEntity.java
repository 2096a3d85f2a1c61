/*
 * Builds the JSON body for a cart update: one Cart with quantity maps per item type, plus the
 * delivery choice, discount, options and custom fields. Gson leaves out every field that is still
 * null, so only what a caller set is sent.
 */
package com.lannoren.appmakerstorenative.data.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/** Body of takeAwayUpdateCartItems. Java, so that the callers can null-check a map, assign it and then write to it. */
public class TakeAwayUpdateCartEntity {
    public Cart cart = new Cart();

    public static class Cart {
        public Quantities quantities = new Quantities();
        public String deliveryType;
        public DeliveryLocation deliveryLocation;
        public Long discountId;
        public String fromUser;
        /** dropDownId (as string) -> optionId */
        public Map<String, Long> options;
        /** custom order field id (as string) -> value */
        public Map<String, String> customFields;

        /**
         * Creates the map on first use and keys it by the id as text, so dropDownId 12 becomes
         * "12". A second call for the same drop-down replaces the earlier option. LinkedHashMap
         * keeps the order in which keys were first added.
         */
        public void addOption(long dropDownId, Long optionId) {
            if (options == null) options = new LinkedHashMap<>();
            options.put(String.valueOf(dropDownId), optionId);
        }

        /**
         * Uses the same lazy map and string key as addOption.
         */
        public void addCustomField(long fieldId, String value) {
            if (customFields == null) customFields = new LinkedHashMap<>();
            customFields.put(String.valueOf(fieldId), value);
        }
    }

    /** itemId (as string) -> quantity; a null map is left out. */
    public static class Quantities {
        public Map<String, Integer> sizes;
        public Map<String, Integer> products;
        public Map<String, Integer> subProducts;
    }
}
