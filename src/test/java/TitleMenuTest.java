import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleMenuTest {

	@Test
	public void startShowsLogoThenSplashThenTitle() throws Exception {
		Emu emu = Emu.start("");
		assertEquals(1, emu.num("screenState"));
		emu.waitState(13, 10000);
		emu.key(Emu.SELECT);
		emu.waitState(3, 2000);
	}
}
