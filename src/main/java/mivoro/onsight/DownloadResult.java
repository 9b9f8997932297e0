/*
 * Holds one download's outcome: a validity flag, the body text, the call that produced it, and
 * paging figures kept as strings.
 */
package mivoro.onsight;

public class DownloadResult
{
    public boolean valid;
    public String content;
    public ScheduledCall callInfo;
    public String pageCount;
    public String pageSize;
    public String currentPage;
    public String entityCount;

    public DownloadResult()
    {
        // content starts as an empty string rather than null.
        content = "";
    }
}
