/*
 * Immutable description of a phone (brand, model, priority and three flags), with one instance
 * published process-wide through current.
 */
package app.core;

public final class DeviceProfile {

  /**
   * Volatile, so a profile assigned on one thread is seen by readers on other threads without
   * locking.
   */
  public static volatile DeviceProfile current;

  public final PhoneBrand brand;
  public final String model;
  public final int priority;
  public final boolean enabled, active, visible;

  public DeviceProfile(PhoneBrand brand, String model, int priority, boolean enabled, boolean active, boolean visible) {
    this.brand = brand;
    this.model = model;
    this.priority = priority;
    this.enabled = enabled;
    this.active = active;
    this.visible = visible;
  }
}
