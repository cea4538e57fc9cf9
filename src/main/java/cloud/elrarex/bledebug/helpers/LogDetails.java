package cloud.elrarex.bledebug.helpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogDetails extends Exception {

    /**
     * Frame 0 is getDetails(int) and frame 1 is getDetails(String), so 2 is the code that called
     * getDetails(String).
     */
    private static final int CALL_STACK_INDEX = 2;
    // Matches anonymous class suffixes such as $1 or $1$2
    private final Pattern ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$");

    public String getDetails(String text) {
        return "(" + getDetails(CALL_STACK_INDEX) + ") -> " + text;
    }

    public String getDetails(int callStackIndex) {
        StackTraceElement[] st = new Throwable().getStackTrace();
        // A stack this shallow has no caller frame to report.
        if (st.length <= callStackIndex) return "UNKNOWN:0";
        String fileName = extractClassName(st[callStackIndex]);
        if (fileName.contains("$")) {
            fileName = fileName.split("\\$")[0];
        }
        return fileName + ".java" + ":" + st[callStackIndex].getLineNumber();
    }

    private String extractClassName(StackTraceElement element) {
        String className = element.getClassName();
        // Use regular expression to match and remove anonymous class suffix
        Matcher matcher = ANONYMOUS_CLASS.matcher(className);
        if (matcher.find()) {
            className = matcher.replaceAll("");
        }

        // Extract simple class name by removing package info/path
        return className.substring(className.lastIndexOf('.') + 1);
    }
}
