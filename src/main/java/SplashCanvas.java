/*
 * Runs a timed splash screen: a thread executing run() bumps a frame counter every 200 ms and
 * repaints, and paint() centers the first image on white, replacing it with the second from frame
 * 9. A key press from frame 12 ends the loop early; afterwards one last paint is flushed, both
 * images are released and the main application's start() is called.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas implements Runnable {
	/**
	 * Volatile because keyPressed clears it on the event thread while run reads it on the
	 * animation thread.
	 */
	private volatile boolean running = true;
	private byte frame = 0;
	private Image logoImage; // 闪屏动画图片
	private Image finalImage; // 最终的画面
	private ww_Main mainApp;

	public SplashCanvas(ww_Main mainApp) {
		this.mainApp = mainApp;
		try {
			logoImage = Image.createImage("/logo.png");
			finalImage = Image.createImage("/bbx.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void run() {
		try {
			while (running) {
				frame++;
				// At most 18 ticks of 200 ms, about 3.6 seconds.
				if (frame >= 18)
					running = false;
				else
					repaint();
				Thread.sleep(200);
			}
			// 进入主屏幕
			repaint();
			serviceRepaints();
			logoImage = null;
			finalImage = null;
			System.gc();
			mainApp.start();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		} catch (RuntimeException ex) {
			ex.printStackTrace();
		}
	}

	public void paint(Graphics g) {
		try {
			int width = getWidth();
			int height = getHeight();
			g.setColor(0xffffff);
			g.fillRect(0, 0, width, height);
			if (logoImage != null) {
				g.drawImage(logoImage, (width - logoImage.getWidth()) / 2,
						(height - logoImage.getHeight()) / 2, Graphics.TOP
								| Graphics.LEFT);
			}
			if (!running || frame >= 9) {
				g.setColor(0xffffff);
				g.fillRect(0, 0, width, height);
				if (logoImage != null) {
					g.drawImage(finalImage, (width - finalImage.getWidth()) / 2,
							(height - finalImage.getHeight()) / 2, Graphics.TOP
									| Graphics.LEFT);

				}
			}
		} catch (RuntimeException ex) {
			ex.printStackTrace();
		}
	}

	public void keyPressed(int keyCode) {
		if (frame >= 12) {
			running = false;
		}
	}

}
