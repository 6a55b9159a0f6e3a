/*
 * Defines Asset, a plain mutable record with public fields that the asset screens fill from the
 * form and pass to DbHelper.
 */
package in.syvator.assettracker;

public final class Models {
    private Models() {}

    public static class Asset {
        public long id;
        public String assetCode;
        public String assetName;
        public String epc;
        /**
         * RegisterAssetActivity derives this from make and model rather than taking it from user
         * input.
         */
        public String makeModel;
        public String assetType;
        public String assetStatus;
        public String make;
        public String model;
        public String assetOwner;
        public String serialNo;
        public String building;
        public String floor;
        public String room;
        public String rack;
        public String remarks;
        public String createdAt;
        /**
         * Coordinates are held as strings taken from LocationUtil.last.
         */
        public String latitude;
        public String longitude;
        public int uploaded;
    }
}
