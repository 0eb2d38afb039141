/*
 * Models a response whose data nests groups; each group lists operators and bitrates, and each
 * bitrate holds its own list of billing prices. Lombok @Data generates accessors, equals, hashCode
 * and toString for the outer class and each nested class.
 */
package com.limelight.moonlight.model.response;

import java.util.List;

import lombok.Data;

@Data
public class EquipmentSelectionResponse {
    private int code;
    private String message;
    private EquipmentSelectionData data;

    @Data
    public static class EquipmentSelectionData {
        private List<EquipmentSelectionGroup> groups;
    }

    @Data
    public static class EquipmentSelectionGroup {
        /**
         * The wrapper fields such as Long and Integer stay null when unset, unlike the primitive
         * code, which defaults to 0.
         */
        private Long groupId;
        private String name;
        private Integer availableCount;
        private List<OperatorInfo> operators;
        private List<BitrateInfo> bitrates;
    }

    @Data
    public static class OperatorInfo {
        private Integer code;
        private String label;
        private Integer availableCount;
    }

    @Data
    public static class BitrateInfo {
        private Integer bitrate;
        private List<BillingPrice> prices;
    }

    @Data
    public static class BillingPrice {
        private Long devicePriceId;
        private Integer billingType;
        private Long priceCoins;
    }
}
