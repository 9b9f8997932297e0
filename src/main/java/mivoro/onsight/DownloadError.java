/*
 * Checked exception that carries the underlying exception together with the ScheduledCall that
 * failed. Two errors are equal when their calls have the same entityToSynchronize (both null also
 * counts as a match) and the same page. As a result, repeated failures of one entity and page
 * collapse to a single entry in hash-based collections.
 */
package mivoro.onsight;

public class DownloadError extends Exception
{

    public final Exception e;
    public final ScheduledCall call;

    public DownloadError(Exception ex, ScheduledCall call)
    {
        e = ex;
        this.call = call;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash uses only the entity and ignores the page, so errors for different pages of one
        // entity share a hash and equals tells them apart. Both methods dereference call, so call
        // must be non-null.
        result = prime * result
                + ((call.entityToSynchronize == null) ? 0 : call.entityToSynchronize.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DownloadError other = (DownloadError) obj;
        if (call.entityToSynchronize == null) {
            if (other.call.entityToSynchronize != null)
                return false;

        } else if (!call.entityToSynchronize.equals(other.call.entityToSynchronize))
            return false;
        return call.page == other.call.page;
    }
}
