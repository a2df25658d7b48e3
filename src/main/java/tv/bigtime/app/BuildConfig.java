package tv.bigtime.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean AUDIT = false;
  public static final String APPLICATION_ID = "tv.bigtime.app";
  public static final String BUILD_TYPE = "direct";
  public static final String LICENSE_KEY = "MFkwEwDRLwUVjf2MDRBTEjZSbv3EECjFLhNAuVqDev+y8od0gHDZ2C7U+E5TQy2cgZs424VgIpKmo2ITkMBqGtWRs/p76N5VAyYH64SlXv9SJ9GYK/VriFJ0UO==";
  // Comma-joined SHA-256 fingerprints of the signing certificates.
  public static final String APP_CERTS = "7ce834b14c882e7bd95dc2691635ff97a68e6c97c05eac6348be2bb573d6b705,fb219e205bac6cd12706925eb9703eb438fbda37044fbf6071e258b5e562599a,762635a5d325590211f6a212983af87b9f2c4a81b1839d9c36d5ef60a504e6c0,f47b67800a9aa63b0ad217f3ee94b26c1514e703050c7b016285925027ae7417";
  public static final String VERSION_NAME = "2.0.263";
  public static final int VERSION_CODE = 263;
  // Cloud base URL (no trailing slash).
  public static final String CLOUD_URL = "https://cloud.service.example";
}
