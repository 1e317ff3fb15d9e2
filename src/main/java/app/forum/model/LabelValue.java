/*
 * Plain data holder with public fields and no checks; either field may be null.
 */
package app.forum.model;

/** One row of a card: a label and its value. */
public class LabelValue {
    public String label;
    public String value;
}
