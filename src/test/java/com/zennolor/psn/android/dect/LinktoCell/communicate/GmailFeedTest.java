package com.zennolor.psn.android.dect.LinktoCell.communicate;

import android.util.Xml;

import com.zennolor.psn.android.dect.LinktoCell.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

import standin.GmailFeedServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(AppTestRunner.class)
public class GmailFeedTest {

    @Test
    public void theInboxFeedIsFetchedWithTheCredentialsAndParsed() throws Exception {
        try (GmailFeedServer server = new GmailFeedServer("ann@example.com", "secret")) {
            server.addEntry("tag:1", "Lunch", "At noon?", "bob@example.com");
            server.addEntry("tag:2", "Report", "Attached", "carol@example.com");

            CommunicationManager.XmlTag feed =
                    CommunicationManager.getInstance().getLatestRawMessageFromGmail("ann@example.com", "secret");

            assertEquals("feed", feed.name);
            assertEquals("Lunch", feed.getChildAt("entry/title").text);
            assertEquals("Report", feed.getChildAt("entry:1/title").text);
            assertEquals("carol@example.com", feed.getChildAt("entry:1/author/email").text);
            assertNull(feed.getChildAt("entry:2/title"));
            assertNull(CommunicationManager.getInstance().getLatestRawMessageFromGmail("ann@example.com", "wrong"));
        }
    }

    private static CommunicationManager.XmlTag parse(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        return CommunicationManager.XmlTag.decompileXml(parser);
    }

    @Test
    public void xmlTagPathsAndPrintedForms() throws Exception {
        CommunicationManager.XmlTag feed = parse("<feed a=\"1\"><title>Inbox</title>"
                + "<entry><title>One</title></entry><entry><title>Two</title><x/></entry></feed>");

        assertEquals("One", feed.getChildAt("entry:zero/title").text);
        assertNull(feed.getChildAt("missing/title"));
        assertNull(feed.getChildAt(null));
        assertEquals("<feed a=\"1\"/>...", feed.toSimpleString());
        assertEquals("<x/>", feed.getChildAt("entry:1/x").toSimpleString());
        assertEquals("<feed a=\"1\" >\n"
                + "    <title>Inbox</title>\n"
                + "    <entry>\n"
                + "        <title>One</title>\n"
                + "    </entry>\n"
                + "    <entry>\n"
                + "        <title>Two</title>\n"
                + "        <x />\n"
                + "    </entry>\n"
                + "</feed>\n", feed.toString());
    }
}
