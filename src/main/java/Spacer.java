/*
 * Fixed 10 by 5 pixel filler; equal minimum, maximum and preferred sizes keep layouts from
 * stretching it.
 */
import java.awt.Component;
import java.awt.Dimension;

public class Spacer extends Component	{

	public Dimension getMinimumSize()	{
		return(new Dimension(10, 5));
	}

	public Dimension getMaximumSize()	{
		return(new Dimension(10, 5));
	}

	public Dimension getPreferredSize()	{
		return(new Dimension(10, 5));
	}
}
