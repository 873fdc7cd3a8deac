/*
 * Empty class, with no fields or methods in its shown code.
 */
package in.gov.valberio.mAadhaarPlus;

public class DataBindingTriggerClass {}
