/*
 * Time and channel by which buffered sample data is ordered and grouped.
 */
package kmi.q330;

public interface TimeStampedChData
{
    long getTime();
    int getChannel();
}
