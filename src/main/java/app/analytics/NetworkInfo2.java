/*
 * Mutable holder for connection and SIM facts passed to a Reporter. All fields stay null until
 * set.
 */
package app.analytics;

/**
 * The connection in use and the SIM: access type, network name and subtype, carrier.
 */
public class NetworkInfo2 {

    /**
     * An AccessType, while DeviceUtils.getNetworkType gives the strings "Wi-Fi", "2G/3G" or
     * "Unknown", so the caller must map those strings to the enum.
     */
    private AccessType accessType;
    /**
     * In DeviceUtils.getNetworkType the name is "" rather than null when there is none.
     */
    private String networkName;
    private String subtype;
    private String carrierName;
    private String simSerial;
    /**
     * DeviceUtils.getNetworkOperator returns the SIM country code as its second element.
     */
    private String simCountry;

    public AccessType getAccessType() {
        return accessType;
    }

    public void setAccessType(AccessType accessType) {
        this.accessType = accessType;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public String getSimSerial() {
        return simSerial;
    }

    public void setSimSerial(String simSerial) {
        this.simSerial = simSerial;
    }

    public String getSimCountry() {
        return simCountry;
    }

    public void setSimCountry(String simCountry) {
        this.simCountry = simCountry;
    }
}
