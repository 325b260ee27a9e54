/**
 * Doubly linked list of buffers, each owning a list of SortedNode entries reached through head
 * plus a byte array with view and fetch state. insertAfter splices a new buffer in after this one,
 * unlink takes it out, and reset clears its fetch state.
 */
public class LinkedBuffer
{
	protected LinkedBuffer next;			//link for whole buffer list
	protected LinkedBuffer prev;
	protected SortedNode head;				//link for buffer node list
	protected int handle;
	protected int size;
	protected int count;
	protected int layer;
	protected int position;
	
	protected boolean active;
	protected boolean fetched;
	protected boolean selected;
	protected boolean closed;
	protected byte[] buffer;
	protected byte code;

	protected int used;
	protected int viewStart;
	protected int fetchedZoom;
	protected int bufferOffset;
	protected String name;
	protected double ratio;

	public LinkedBuffer()
	{
		next = null;
		prev = null;
		head = null;
		handle = 0;
		size = 0;
		count = 0;
		layer = 0;
		position = 0;
	}

	public LinkedBuffer insertAfter()
	{
		// create buffer
		LinkedBuffer newBuffer = new LinkedBuffer();
		// link buffer
		newBuffer.next = this.next;
		newBuffer.prev = this;
		this.next = newBuffer;
		if (newBuffer.next != null)
		{
			newBuffer.next.prev = newBuffer;
		}
		newBuffer.active = true;
		newBuffer.fetched = false;
		newBuffer.selected = false;
		// Only buffers made by insertAfter get this 2000-byte array and the active flag; the
		// constructor leaves them unset.
		newBuffer.buffer = new byte[2000];

		newBuffer.used = 0;
		newBuffer.viewStart = 0;
		newBuffer.fetchedZoom = 0;
		newBuffer.bufferOffset = 0;
		newBuffer.ratio = 1.0;
		return(newBuffer);
	}

	public void unlink()
	{
		if (this.prev != null)
		{
			this.prev.next = this.next;
		}
		if (this.next != null)
		{
			this.next.prev = this.prev;
		}
		while (head != null)		//drop the attached node list
		{
			head = this.head.getNext();
		}
	}

	public LinkedBuffer reset()
	{
		this.fetched = false;
		this.used = 0;
		this.viewStart = 0;
		this.fetchedZoom = 0;
		// Returning next lets a caller clear a whole list with b = b.reset() until b is null.
		return(this.next);
	}

	public LinkedBuffer getLast()
	{
		LinkedBuffer node = this;
		while (node.next != null)
		{
			node = node.next;
		}
		return(node);
	}
}
