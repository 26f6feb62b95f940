package com.garsavo.tubebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.garsavo.instatubefree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The built resource table keeps R.java's numbers: every resource pinned in public.xml has the
 * number R.java gives its name, and a lookup by that number finds the resource of that name.
 */
@RunWith(StandInTestRunner.class)
public class ResourceNumbersTest {

	@Test
	public void everyPinnedResourceIsFoundByItsRNumber() throws Exception {
		String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/public.xml")), "UTF-8");
		Matcher m = Pattern.compile("<public type=\"(\\w+)\" name=\"(\\w+)\" id=\"0x([0-9a-f]+)\"").matcher(xml);
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int count = 0;
		while (m.find()) {
			String type = m.group(1), name = m.group(2);
			int id = (int) Long.parseLong(m.group(3), 16);
			Class<?> rType = Class.forName(R.class.getName() + "$" + type);
			assertEquals(type + "/" + name, rType.getField(name).getInt(null), id);
			assertEquals(name, res.getResourceEntryName(id));
			assertEquals(type, res.getResourceTypeName(id));
			count++;
		}
		assertTrue(count > 400);
	}
}
