/*
 * Immutable description of a phone (brand, label, OS version code and three flags), with one
 * instance published process-wide through current.
 */
package app.core;

public final class DeviceProfile {

  /**
   * Volatile, so a profile assigned on one thread is seen by readers on other threads without
   * locking.
   */
  public static volatile DeviceProfile current;

  public final PhoneBrand brand;
  public final String label;
  public final int osVersion;
  public final boolean hasDuraSpeed, harmonyOs, newerSystem;

  public DeviceProfile(PhoneBrand brand, String label, int osVersion, boolean hasDuraSpeed, boolean harmonyOs, boolean newerSystem) {
    this.brand = brand;
    this.label = label;
    this.osVersion = osVersion;
    this.hasDuraSpeed = hasDuraSpeed;
    this.harmonyOs = harmonyOs;
    this.newerSystem = newerSystem;
  }
}
