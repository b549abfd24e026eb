package app.chat;

import app.model.UploadRecord;

import java.util.Comparator;

/**
 * Comparator that sorts UploadRecord objects by their label field.
 */
public class ItemNameComparator implements Comparator {

    /**
     * Compares two UploadRecord objects by their label.
     *
     * @param o1 First UploadRecord object
     * @param o2 Second UploadRecord object
     * @return Negative integer, zero, or positive integer as first label is less than,
     *         equal to, or greater than second label lexicographically
     */
    @Override
    public int compare(Object o1, Object o2) {
        UploadRecord upload1 = (UploadRecord) o1;
        UploadRecord upload2 = (UploadRecord) o2;
        // Case-sensitive, so uppercase labels sort before lowercase ones; a null label or a
        // non-UploadRecord argument throws.
        return upload1.label.compareTo(upload2.label);
    }
}
