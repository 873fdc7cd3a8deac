/*
 * Holds the generated binding-resource id table with one `_all` entry.
 */
package in.gov.valberio.mAadhaarPlus;

public class BR {
  public static final int _all = 0;
}
