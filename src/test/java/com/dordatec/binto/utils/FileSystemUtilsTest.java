package com.dordatec.binto.utils;

import static org.junit.Assert.assertFalse;

import com.dordatec.binto.BintoTestBase;
import com.dordatec.binto.preferences.Settings;

import org.junit.Test;

import java.io.File;

public class FileSystemUtilsTest extends BintoTestBase {

	@Test
	public void cleaningTheCacheBeforeTheStorageFolderExistsLeavesNothingToDo() {
		assertFalse(new File(Settings.ROOT).exists());
		FileSystemUtils.cleanCachedStorage();
		assertFalse(new File(Settings.ROOT).exists());
	}
}
