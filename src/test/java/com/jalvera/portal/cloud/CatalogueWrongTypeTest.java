/*
 * Checks that a catalogue entry whose version_code is a string is left out, while the entry before
 * it still loads and gets its image update.
 */
package com.jalvera.portal.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalvera.portal.CMSController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogueWrongTypeTest {

    @Test
    public void anEntryOfAWrongTypeIsLeftOutOfTheList() throws Exception {
        Cloud cloud = new Cloud();
        // The translator stops at the entry whose version_code is no number; what came before stays.
        cloud.write("catalogue.json", "{'apps':[{'id':'c1','package_name':'com.demo.alpha','title':{'en_us':'Alpha'}},"
                + "{'id':'c2','package_name':'com.demo.bad','title':{'en_us':'Bad'},'version_code':'two'}]}");
        CMSController controller = cloud.start(true);
        cloud.signInLicensed();
        controller.reInitCMSController();
        cloud.await("OnContentUpdated  1 ContentList Ready");
        assertEquals("Alpha", controller.getContentTitle("com.demo.alpha"));
        // The rejected entry is unknown to the controller, so its title reads as null.
        assertNull(controller.getContentTitle("com.demo.bad"));
        cloud.await("OnContentUpdated com.demo.alpha 2 Asset Image Update");
        cloud.stop();
    }
}
