package com.google.ga4.mp.providers;

/**
 * Interface for providing device and browser information.
 */
public interface SystemInfoProvider {

    // Required Methods
    String getOsName();
    /**
     * Implementations must return a value for the OS name and version; every other getter defaults
     * to null.
     */
    String getOsVersion();

    // Optional Methods (Providing default null implementation)
    default String getDeviceCategory() { return null; }
    /**
     * Null means the value is unknown; implementations override only the getters they can fill.
     */
    default String getLanguage() { return null; }
    default String getScreenResolution() { return null; }
    default String getDeviceModel() { return null; }
    default String getDeviceBrand() { return null; }
    default String getBrowser() { return null; }
    default String getBrowserVersion() { return null; }
}
