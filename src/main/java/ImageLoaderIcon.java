import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.Icon;

/**
 * Icon that loads an image and waits up to five seconds for it to finish
 * loading before taking its size.
 **/
public class ImageLoaderIcon implements Icon, java.io.Serializable{
   /** The loaded image */
   protected transient Image image;
   /** The image loading status */
   protected transient int status = 0;
   /** Observer passed to drawImage and used for the size queries; when
       null, the painted component is used for drawing */
   protected ImageObserver observer;
   /** The image source URL */
   protected URL url = null;
   /** The component to wait for images on */
   protected final static Component observerComponent = new Component(){};
   /** The tracker used to wait for images to load */
   protected final static MediaTracker tracker = new MediaTracker(
      observerComponent);
   /** Width of the loaded image */
   protected int width = -1;
   /** Height of the loaded image */
   protected int height = -1;
   
   /** Creates an empty icon */
   public ImageLoaderIcon() {
   }
   
   /** Creates a new Icon loader with a URL for the image */
   public ImageLoaderIcon(URL url) {
      this.url = url;
      image = Toolkit.getDefaultToolkit().getImage(url);

      waitForImage(image);
   }
   
   /** Creates a new Icon loader for an already created image */
   public ImageLoaderIcon(Image image){
      this.image = image;
      waitForImage(this.image);
   }
   
   /**
    * Creates a new Icon loader with an inputstream containing the image
    **/
   public ImageLoaderIcon(InputStream is) throws IOException {
      byte[] bytes= new byte[1024];
      ByteArrayOutputStream bs = new ByteArrayOutputStream();
      int read;
      
      while((read=is.read(bytes))>0) {
         bs.write(bytes, 0, read);
      }
      
      is.close();
      
      bs.flush();
      this.image = Toolkit.getDefaultToolkit().createImage(bs.toByteArray());
      
      waitForImage(image);
      bs.close();
   }
   
   /** Retrieves the URL of the image */
   public URL getURL() {
      return url;
   }
   
   /** Sets the URL and loads the image from it */
   public void setURL(URL url) {
      this.url = url;
      image = Toolkit.getDefaultToolkit().getImage(url);
      waitForImage(image);
   }
   
   /**
    * Sets the image observer used in paintIcon and for the size queries
    **/
   public void setImageObserver(ImageObserver observer) {
      this.observer = observer;
   }
   
   /**
    * Gets the image observer used in paintIcon and for the size queries
    **/
   public ImageObserver getImageObserver() {
      return observer;
   }
   
   /** Paints the loaded image in the specified component */
   public synchronized void paintIcon(Component component, Graphics graphics,
      int x, int y) {
      if(image!=null){
         if(observer==null)
            graphics.drawImage(image, x, y, component);
         else
            graphics.drawImage(image, x, y, observer);
      }
   }
   
   /**
    * Gets the icon width, or -1 if the image has not been loaded
    **/
   public int getIconWidth() {
      return width;
   }
   
   /**
    * Gets the icon height, or -1 if the image has not been loaded
    **/
   public int getIconHeight() {
      return height;
   }
   
   /** Waits for the specified image to load */
   protected void waitForImage(Image image) {

      synchronized(tracker){
     tracker.addImage(image, 0);
     
     try {
        tracker.waitForID(0, 5000);
     } catch(InterruptedException ie) {
     }
     
     status = tracker.statusID(0, false);
     tracker.removeImage(image, 0);
     
     width = image.getWidth(observer);
     height = image.getHeight(observer);
      } 
   }
   
   /** Retrieves the status of the icon */
   public int getStatus() {
      return status;
   }
   
   /** Gets the image being displayed */
   public Image getImage() {
      return image;
   }
}
