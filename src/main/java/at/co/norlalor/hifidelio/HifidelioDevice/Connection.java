/*
 * Declares an empty Connection class with no fields or methods.
 */
package at.co.norlalor.hifidelio.HifidelioDevice;

public class Connection {
}
