/*
 * Checks loading from XML in three places. The pattern manager reads its profile and definition
 * files. A profile and a loader build Swing beans, turning attribute text into setter arguments. A
 * reader reads pattern definitions by type and id. The manager is a static singleton, so the first
 * test clears it by reflection to see a failed load.
 */
package com.obmerex.echannels.pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

public class XMLLoadingTest {

    @Test
    public void shippedPatternsComeAsFreshCopies() throws Exception {
        // a manager whose files could not be loaded finds nothing and is built again on the next call
        Field pm = PatternManager.class.getDeclaredField("pm");
        pm.setAccessible(true);
        // Clearing the private static field pm makes the next getPatternManager build a manager
        // from the file names set now.
        pm.set(null, null);
        PatternManager.setPatternProfile("NoSuchProfile.xml");
        // A missing profile gives a manager that finds nothing rather than an exception.
        assertNull(PatternManager.getPatternManager().getPatternById("date"));

        // The failed manager is not kept, so with the right names this call builds a working one.
        PatternManager.setPatternProfile("PatternProfile.xml");
        PatternManager.setPatternDefineFile("Patterns.xml");
        PatternManager manager = PatternManager.getPatternManager();
        String[] ids = {"date", "time", "phone", "amount", "sex", "currency", "text"};
        Class[] classes = {DatePattern.class, TimePattern.class, MaskPattern.class, CurrencyPattern.class,
                ExternalizePattern.class, WsbccExternalizePattern.class, NoFuncPattern.class};
        for (int i = 0; i < ids.length; i++) {
            Pattern pattern = manager.getPatternById(ids[i]);
            // Each id maps to its own exact class, and the id is kept as a property.
            assertSame(classes[i], pattern.getClass());
            assertEquals(ids[i], pattern.getPropertyValue("id"));
        }
        Pattern date = manager.getPatternById("date");
        assertEquals("yyyy-MM-dd", date.getPropertyValue("focusOutTextFormat"));
        assertEquals("true", manager.getPatternById("phone").getPropertyValue("autoMakeup"));
        assertEquals("CurrencyIColl", manager.getPatternById("currency").getPropertyValue("iCollName"));
        date.setFocusOutTextFormat("dd/MM/yyyy");
        // Changing a copy leaves the manager's pattern alone: the next lookup gives another
        // object, with the format from the file.
        assertNotSame(date, manager.getPatternById("date"));
        assertEquals("yyyy-MM-dd", manager.getPatternById("date").getPropertyValue("focusOutTextFormat"));
        assertNull(manager.getPatternById("nothing"));
    }

    @Test
    public void beansAreBuiltFromFileAndContentThroughTheConvertors() throws Exception {
        // A missing resource name and a file URL that does not exist both make the profile
        // constructor throw.
        assertThrows(Exception.class, () -> new EditorProfile("NoSuchProfile.xml"));
        assertThrows(Exception.class, () -> new EditorProfile("file:/no/such/BeanProfile.xml"));
        EditorProfile profile = new EditorProfile("BeanProfile.xml");
        assertEquals("Panel", profile.getRootElementName());
        assertEquals(2, profile.getElementNames().length);
        // The profile names the root element, Panel, and two element names that the loader builds
        // from.
        RunXMLLoader loader = new RunXMLLoader();
        loader.setProfile(profile);
        loader.loadXMLFile("Beans.xml");

        JPanel panel = (JPanel) loader.getRootObject();
        assertEquals(new Rectangle(1, 2, 300, 200), panel.getBounds());
        JLabel title = (JLabel) loader.getObjectByName("title");
        assertSame(panel, title.getParent());
        assertEquals("标题", title.getText());
        assertEquals(new Rectangle(10, 20, 100, 30), title.getBounds());
        // Attribute text reaches int, boolean and Color setters through the convertors chosen by
        // the setter's class.
        assertEquals(7, title.getIconTextGap());
        assertTrue(title.isOpaque());
        assertEquals(Color.RED, title.getForeground());
        // text that is no number reaches no setter, and the load goes on
        JLabel broken = (JLabel) loader.getObjectByName("broken");
        // A failed conversion leaves the default gap; the element's later attributes are still
        // set, and both labels join the panel.
        assertEquals(new JLabel().getIconTextGap(), broken.getIconTextGap());
        assertEquals("next", broken.getText());
        assertEquals(2, panel.getComponentCount());

        InputStream in = getClass().getResourceAsStream("Beans.xml");
        byte[] buf = new byte[4096];
        int len = in.read(buf);
        loader.loadXMLContent(new String(buf, 0, len, "UTF-8").replace("标题", "content"));
        // Loading the same XML as a string, with the title changed, replaces what was loaded: a
        // new root, and the new text.
        assertNotSame(panel, loader.getRootObject());
        assertEquals("content", ((JLabel) loader.getObjectByName("title")).getText());
    }

    @Test
    public void patternDefinitionsAreReadByTypeAndId() {
        PatternDefineReader reader = new PatternDefineReader();
        reader.loadPatternXMLFile("PatternDefine.xml");
        assertEquals("com.obmerex.echannels.pattern", reader.getPackage());
        // Lookup by id gives the type and only that id's own attributes; a type's attributes are
        // read separately, joined by |.
        assertEquals("DatePattern", reader.getPatternTypeById("birthday"));
        assertEquals("focusOutTextFormat=dd/MM/yyyy", reader.getPatternAttrById("birthday"));
        assertEquals("valueFormat=yyyyMMdd|focusOutTextFormat=yyyy-MM-dd", reader.getPatternAttrByType("DatePattern"));
        // A type with no attributes gives an empty string, and an unknown id gives null.
        assertEquals("", reader.getPatternAttrByType("NoFuncPattern"));
        assertNull(reader.getPatternAttrById("nothing"));
    }
}
