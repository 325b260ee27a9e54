/**
 * Entry in a LinkedBuffer's node list, which insertInto keeps in ascending priority with one node
 * per priority value.
 */
public class SortedNode
{
	protected SortedNode next;
	protected SortedNode prev;
	
	protected int value;
	protected int group;
	protected int priority;
	
	public SortedNode()
	{
		this.next = null;
		this.prev = null;
	}

	public void insertInto(LinkedBuffer buffer)
	{
		SortedNode node = buffer.head;
		if (node != null)
		{
			// Stops at the first node whose priority is not lower, or at the last node: with
			// priorities 2, 5, 9, inserting 7 stops at 9 and goes before it, 12 stops at 9 and is
			// appended, and 5 overwrites the existing 5 while this node stays unlinked.
			while ((node.priority < this.priority) && (node.getNext() != null))
			{
				node = node.getNext();
			}
			// same priority: overwrite
			if (node.priority == this.priority)
			{
				node.value = this.value;
				node.group = this.group;
				node.priority = this.priority;
			}
			// insert before node
			else if (node.priority > this.priority)
			{
				if (node.prev != null)
				{
					node.prev.next = this;
				}
				else
				{
					buffer.head = this;
				}
				this.prev = node.prev;
				this.next = node;
				node.prev = this;
			}
			// append
			else if (node.priority < this.priority)
			{
				node.next = this;
				this.prev = node;
				this.next = null;
			}
		}
		// first node
		else
		{
			buffer.head = this;
			this.prev = null;
			this.next = null;
		}
	}
	
	public SortedNode getNext()
	{
		return(this.next);
	}

	public SortedNode getLast()
	{
		SortedNode node = this;
		while (node.next != null)
		{
			node = node.next;
		}
		return(node);
	}

	public void unlink()
	{
		// Only the neighbours are relinked; a buffer whose head is this node keeps pointing at it.
		if (this.prev != null)
		{
			this.prev.next = this.next;
		}
		if (this.next != null)
		{
			this.next.prev = this.prev;
		}
		this.next = null;
		this.prev = null;
		try
		{
			this.finalize();
		}
		catch (Throwable e) { }
	}
	
	public void copyFrom(SortedNode node)
	{
		this.value = node.value;
		this.group = node.group;
		this.priority = node.priority;
	}
}
