package com.dordatec.binto;

import com.dordatec.binto.host.AppHost;

import org.junit.Test;

public class WelcomeActivityTest extends BintoTestBase {

	@Test
	public void joinAndCreateLeadToTheirScreens() throws Exception {
		WelcomeActivity welcome = AppHost.start(WelcomeActivity.class, null);
		click(welcome.getWindow().getDecorView(), "Join a group");
		next(JoinActivity.class);

		welcome = AppHost.start(WelcomeActivity.class, null);
		click(welcome.getWindow().getDecorView(), "Create a group");
		next(CreateActivity.class);
	}
}
