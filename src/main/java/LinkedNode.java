/**
 * Doubly linked node carrying a label and a start and end value; append adds a node after the tail
 * and returns it, last walks to the tail, and remove unlinks this node and returns its successor.
 */
public class LinkedNode
{
	LinkedNode next, prev;
	String label;
	int startValue, endValue;

	
	public LinkedNode append()
	{
		LinkedNode node = this;

		while(node.next != null)
		{
			node = node.next;
		}
		
		node.next = new LinkedNode();
		node.next.prev = node;
		
		node = node.next;
		
		return node;
	}
	
	
	public LinkedNode last()
	{
		LinkedNode node = this;

		while(node.next != null)
		{
			node = node.next;
		}
		
		return node;
	}
	
	
	public LinkedNode remove()
	{
		LinkedNode node = next;
		
		if(prev != null)
		{
			prev.next = next;
		}
		
		if(next != null)
		{
			next.prev = prev;
		}
		
		return node;
	}
}
