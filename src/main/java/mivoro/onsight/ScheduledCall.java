package mivoro.onsight;

/**
 * Plain field holder describing one paged synchronization call. It has no behaviour of its own.
 */
public class ScheduledCall
{
	/**
	 * entity to synchronize
	 */
	public String entityToSynchronize;

	/**
	 * page corresponding to the call
	 */
	public long page;
	
	/**
	 * entity to display
	 */
	public String entityToDisplay;
	/**
	 * name of the destination file
	 */
	public String destinationFileName;
	/**
	 * time when entity was last modified
	 */
	public String lastModified;
	/**
	 * total number of pages
	 */
	public long totalPages;
	
	/**
	 * request url
	 */
	public String requestUrl;
}
