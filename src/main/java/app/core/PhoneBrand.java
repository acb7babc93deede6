/*
 * Fixed set of phone makers a profile can name, with OTHER covering any maker not listed.
 */
package app.core;

public enum PhoneBrand {
  SAMSUNG,
  XIAOMI,
  OPPO,
  VIVO,
  HONOR,
  HUAWEI,
  MOTOROLA,
  PIXEL,
  SONY,
  NOTHING,
  ASUS,
  NOKIA,
  LENOVO,
  FAIRPHONE,
  TRANSSION,
  ZTE,
  MEIZU,
  ULEFONE,
  BLACKVIEW,
  DURASPEED_OTHER,
  TCL,
  SHARP,
  KYOCERA,
  OTHER
}
