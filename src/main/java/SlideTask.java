/*
 * Scrolls a help image up through the map area by one pixel per timer tick. Each tick sets the
 * source row, the height and the destination row for drawing, then repaints. A canvas wider than
 * 128 uses the second help image, otherwise the first. Once the image has scrolled past entirely,
 * help mode ends and the panel's timer is cancelled.
 */
import java.util.TimerTask;

final class SlideTask extends TimerTask {
	private final KennzeichenCanvas panel;

	SlideTask(final KennzeichenCanvas panel) {
		this.panel = panel;
	}

	public final void run() {
		panel.setHelpOffset(panel.getHelpOffset() + 1);
		if (panel.getCanvasWidth() > 128) {
			// While the offset is negative, the image slides in from the bottom: with a map span
			// of 100 and an offset of -30, 70 rows from the image's top are drawn at mapBottom -
			// 70.
			if (panel.getHelpOffset() < 0) {
				panel.setHelpSrcY(0);
				panel.setHelpHeight(panel.getMapBottom() - panel.getMapTop() + panel.getHelpOffset());
				panel.setHelpDestY(panel.getMapBottom() - panel.getHelpHeight());
			} else if (panel.getHelp2Image().getHeight() - panel.getHelpOffset() >= (panel.getMapBottom() - panel.getMapTop())) {
				panel.setHelpSrcY(panel.getHelpOffset());
				panel.setHelpHeight(panel.getMapBottom() - panel.getMapTop());
				panel.setHelpDestY(panel.getMapTop());
			} else if (panel.getHelp2Image().getHeight() - panel.getHelpOffset() > 0) {
				panel.setHelpSrcY(panel.getHelpOffset());
				panel.setHelpHeight(panel.getHelp2Image().getHeight() - panel.getHelpOffset());
				panel.setHelpDestY(panel.getMapTop());
			} else {
				// The image has scrolled out completely, so cancelling the timer stops any further
				// ticks.
				panel.setHelpMode(false);
				panel.getTimer().cancel();
			}
		} else if (panel.getHelpOffset() < 0) {
			panel.setHelpSrcY(0);
			panel.setHelpHeight(panel.getMapBottom() - panel.getMapTop() + panel.getHelpOffset());
			panel.setHelpDestY(panel.getMapBottom() - panel.getHelpHeight());
		} else if (panel.getHelp1Image().getHeight() - panel.getHelpOffset() >= (panel.getMapBottom() - panel.getMapTop())) {
			panel.setHelpSrcY(panel.getHelpOffset());
			panel.setHelpHeight(panel.getMapBottom() - panel.getMapTop());
			panel.setHelpDestY(panel.getMapTop());
		} else if (panel.getHelp1Image().getHeight() - panel.getHelpOffset() > 0) {
			panel.setHelpSrcY(panel.getHelpOffset());
			panel.setHelpHeight(panel.getHelp1Image().getHeight() - panel.getHelpOffset());
			panel.setHelpDestY(panel.getMapTop());
		} else {
			panel.setHelpMode(false);
			panel.getTimer().cancel();
		}

		panel.repaint();
	}

}
