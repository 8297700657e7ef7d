/*
 * Callback interface whose single method, handle, takes one string.
 */
package kmi.tools;

public interface StringCallback
{
  void handle(String s);
}
