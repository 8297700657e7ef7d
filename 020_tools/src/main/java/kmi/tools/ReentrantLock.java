package kmi.tools;

/** A lock its owner may take again while holding it. */
public class ReentrantLock extends java.util.concurrent.locks.ReentrantLock
{
}
