/*
 * Holds one flag saying whether a signature was found valid.
 */
package in.gov.valberio.mAadhaarPlus.beans;

public class Response {
  /**
   * No constructor or setter writes it, so it reads false unless the field is set directly.
   */
  private boolean isValidSignature;
  public boolean isValidSignature(){
      return isValidSignature;
  }
}
