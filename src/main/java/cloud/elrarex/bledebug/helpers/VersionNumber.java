/*
 * Parses a dotted version string such as "1.2.3" into one byte per part, {1, 2, 3}, padded with
 * zero parts to the eight bytes of a long, {1, 2, 3, 0, 0, 0, 0, 0}, and folds those bytes into
 * one number with BleUtils.byteArrayToLong, so "2.0" stays above "1.9.9". Ordering and
 * equality compare only that number. An empty string stays invalid, with value 0.
 */
package cloud.elrarex.bledebug.helpers;

import com.weldalia.rpcgatt.BleUtils;

public class VersionNumber {
    long versionIncremental = 0;
    byte[] versionIncrementalBytes = new byte[0];
    boolean valid = false;

    String versionString;

    public VersionNumber(String versionString) {
        this.versionString = versionString;
        if (!versionString.isEmpty()) {
            String[] versionStringParts = versionString.split("\\.");
            versionIncrementalBytes = new byte[Math.max(versionStringParts.length, Long.BYTES)];
            // Integer.parseInt throws NumberFormatException for a part that isn't numeric, and the
            // exception leaves the constructor; valid becomes true once any part has been parsed.
            for (int i = versionStringParts.length - 1; i >= 0; i--) {
                versionIncrementalBytes[i] = (byte) Integer.parseInt(versionStringParts[i]);
                valid = true;
            }
            versionIncremental = BleUtils.byteArrayToLong(versionIncrementalBytes);
        }
    }

    public boolean isLowerThan(String version) {
        return isLowerThan(new VersionNumber(version));
    }

    /**
     * A null argument makes both this comparison and isGreaterThan false.
     */
    public boolean isLowerThan(VersionNumber number) {
        return number != null && versionIncremental < number.versionIncremental;
    }

    public boolean isGreaterThan(String version) {
        return isGreaterThan(new VersionNumber(version));
    }

    public boolean isGreaterThan(VersionNumber number) {
        return number != null && versionIncremental > number.versionIncremental;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof VersionNumber && ((VersionNumber) obj).versionIncremental == this.versionIncremental;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Parses the stored string again, which gives a new object with the same number.
     */
    public VersionNumber duplicate() {
        return new VersionNumber(versionString);
    }
}
