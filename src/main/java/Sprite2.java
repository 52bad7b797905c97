/*
 * Static image decoded from the resource pack that is currently open, with its width and height
 * cached for layout. The second constructor loads a numbered variant by swapping the base name's
 * last four characters for the number plus .png, so tank.png with 2 loads tank2.png, while keeping
 * the base file name.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A static image loaded from the resource pack.
 */
public class Sprite2 {
	public Image image;
	public int width;
	public int height;
	public String fileName="";
	public Sprite2(String fileName) throws Exception
	{
		this.fileName=fileName;
		byte[] data = GameMidlet.readResource(fileName);
		image = Image.createImage(data, 0,
				data.length);
		width=image.getWidth();
		height=image.getHeight();
	}
	public Sprite2(Sprite2 base,int number) throws Exception
	{
		String fileName = base.fileName;
		this.fileName=fileName;
		byte[] data = GameMidlet.readResource(fileName.substring(0,fileName.length()-4)+number+".png");
		image = Image.createImage(data, 0,
				data.length);
		width=image.getWidth();
		height=image.getHeight();
	}	
	public void draw(Graphics g,int x,int y)
	{
		g.drawImage(image, x,y, Graphics.TOP | Graphics.LEFT);
	}

}
