// A stand-in for the IAB Open Measurement SDK's ScriptInjector (the SDK is not available here): puts the OM SDK script into an ad's HTML, at the start of its head (or of the document).
package omid;

public final class ScriptInjector {
    private ScriptInjector() {
    }

    public static String injectScriptContentIntoHtml(String scriptContent, String html) {
        if (scriptContent == null || scriptContent.isEmpty() || html == null) {
            return html;
        }
        String tag = "<script type=\"text/javascript\">" + scriptContent + "</script>";
        int head = html.toLowerCase().indexOf("<head>");
        if (head >= 0) {
            int at = head + "<head>".length();
            return html.substring(0, at) + tag + html.substring(at);
        }
        return tag + html;
    }
}
