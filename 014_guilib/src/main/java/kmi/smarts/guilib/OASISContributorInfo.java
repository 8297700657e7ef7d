/*
 * Holds only a trigger level for a contributor, with no methods.
 */
package kmi.smarts.guilib;

class OASISContributorInfo {
   int _triggerLevel;

}
