/*
 * Runs the feed, Feedinator, timeline, story, slideshow and viewer screens under Robolectric
 * against a local content server. Before each test the server starts on a free port, and the
 * seeded database URLs that name the fixed loopback address are rewritten to point at it. Most
 * tests first reach the home screen with home(). They then open a screen through
 * ActivityNavigator.launch or ActionDispatcher.dispatch and run the intent it started with next.
 * The last few tests call the parsers and tasks directly on served or temporary files. launch,
 * dispatch and prefs read the home field, so home() must run before them.
 */
package com.dradetia.hot97summerjam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.dradetia.hot97summerjam.activities.FeedinatorActivity;
import com.dradetia.hot97summerjam.activities.FeedinatorSlideShowActivity;
import com.dradetia.hot97summerjam.activities.FeedsActivity;
import com.dradetia.hot97summerjam.activities.HTMLViewerActivity;
import com.dradetia.hot97summerjam.activities.ImageViewerActivity;
import com.dradetia.hot97summerjam.activities.SlideshowActivity;
import com.dradetia.hot97summerjam.activities.StoryActivity;
import com.dradetia.hot97summerjam.activities.StoryDetailActivity;
import com.dradetia.hot97summerjam.activities.TimelineActivity;
import com.dradetia.hot97summerjam.activities.list.DataCallback;
import com.dradetia.hot97summerjam.adapters.UrlFragmentPagerAdapter;
import com.dradetia.hot97summerjam.dispatch.ActionDispatcher;
import com.dradetia.hot97summerjam.forecast.StoryFeedHandler;
import com.dradetia.hot97summerjam.fragments.ImageFragment;
import com.dradetia.hot97summerjam.fragments.MainMenuFragment;
import com.dradetia.hot97summerjam.models.Feed;
import com.dradetia.hot97summerjam.models.Story;
import com.dradetia.hot97summerjam.tasks.ExtractTask;
import com.dradetia.hot97summerjam.tasks.FeedParseTask;
import com.dradetia.hot97summerjam.util.ActivityNavigator;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.views.TimelineCell;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** The feed lists, the Feedinator, the timeline, the story reader, slideshows and the viewers. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
	/**
	 * Folder the server serves; tests also read expected file contents from it.
	 */
	private static final File SERVED = new File("src/test/resources/server");
	private server.ContentServer contentServer;
	private String cloud;
	private int port;
	/**
	 * Set only by home(); the helpers below use it to start screens and to read settings.
	 */
	private Activity home;

	/** The content server on a free port; the seed's addresses are pointed at it. */
	@Before
	public void startServer() throws Exception {
		// Binding port 0 makes the system choose a free port; the socket is closed so the content
		// server can take that port.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		contentServer = server.ContentServer.start(SERVED, port);
		cloud = "http://127.0.0.1:" + port + "/";
		for (String column : new String[] { "Settings SET Value = replace(Value", "Feeds SET URL = replace(URL",
				"Assets SET URL = replace(URL", "MenuItems SET Custom = replace(Custom" }) {
			StartTest.sql("UPDATE " + column + ", 'http://127.0.0.1:8097/', '" + cloud + "')");
		}
	}

	@After
	public void stopServer() {
		// When a test has replaced the server, the field holds the replacement, so the replacement
		// is the one stopped.
		contentServer.stop();
	}

	private Activity home() throws Exception {
		// The screen the launch chain ends on is stored so that launch, dispatch and prefs can use
		// it.
		home = new AppRunner().run(AppRunner.launcherIntent(), 3, false);
		return home;
	}

	private SettingsStore prefs() {
		return SettingsStore.forSelectedSkin(home);
	}

	/** Runs the screen the home screen started last. */
	private Activity next(Activity from) throws Exception {
		// getNextStartedActivity removes the earliest recorded intent, so repeated calls return
		// later starts; the assertion fails the test when nothing was started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		return new AppRunner().run(intent, 1, false);
	}

	private Activity launch(int type, String url) throws Exception {
		// Asks the navigator for the screen of a type code with the given URL, then runs the
		// activity it started.
		ActivityNavigator.launch(home, prefs(), ((FragmentActivity) home).getSupportFragmentManager(), type, -1, "Screen", url);
		return next(home);
	}

	private Activity dispatch(String uri) throws Exception {
		ActionDispatcher.dispatch(home, home, prefs(), ((FragmentActivity) home).getSupportFragmentManager(), "Screen", uri);
		return next(home);
	}

	private static String text(Activity activity) {
		// Tests pass this text as the assertion message, so a failure prints what the screen
		// showed.
		return AppRunner.visibleText(activity.getWindow().getDecorView());
	}

	private static File waitFor(File file) throws Exception {
		// Polls at most 100 times with 100 ms of settling each, about ten seconds; the file is
		// returned either way, so callers assert that it exists.
		for (int i = 0; i < 100 && !file.exists(); i++) {
			AppRunner.settle(100);
		}
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void newsListShowsTheStoriesFetchedFromItsFeedAndATapOpensTheStory() throws Exception {
		home();
		// Type 8 is expected to open a FeedsActivity that lists the stories of news.xml.
		Activity news = launch(8, "");
		assertTrue(news instanceof FeedsActivity);
		String text = text(news);
		assertTrue(text, text.contains("Summer Jam lineup announced"));
		assertTrue(text, text.contains("Gates open at 2 PM"));

		ListView list = (ListView) news.findViewById(android.R.id.list);
		// Position 1 opens "Summer Jam lineup announced", which is the first story in the feed, as
		// the assertions that follow require.
		shadowOf(list).performItemClick(1);
		Activity story = next(news);
		assertTrue(story instanceof StoryActivity);
		assertTrue(text(story), text(story).contains("Summer Jam lineup announced"));
		assertTrue(text(story), text(story).contains("Hot 97 News"));
		assertTrue(text(story), text(story).contains("The full lineup for this year's Summer Jam is out."));
		String json = story.getIntent().getStringExtra("com.dradetia.json_object");
		// The JSON keeps the 8097 address because only database columns were rewritten; the served
		// feed files still name the original address.
		assertTrue(json, json.contains("\"CreationDate\":1906567200") && json.contains("\"ImageList\":[\"http://127.0.0.1:8097/Assets/gallery/stage1.png\"]"));

		// Type 9 opens the social feed in the same way, and position 1 again opens its first
		// entry.
		Activity social = launch(9, "");
		shadowOf((ListView) social.findViewById(android.R.id.list)).performItemClick(1);
		story = next(social);
		assertTrue(text(story), text(story).contains("Who are you most excited to see?"));
		assertTrue(text(story), text(story).contains("Tell us who you are coming for."));
		json = story.getIntent().getStringExtra("com.dradetia.json_object");
		assertTrue(json, json.contains("\"CreationDate\":1906711200") && json.contains("Assets/gallery/stage2.png"));
	}

	/** Picks the group's first feed, Hot 97 News, in the filter dialog. */
	private static void pickTheFirstFeed(FeedinatorActivity group) {
		group.filterOpen();
		// filterOpen shows the feed filter as a dialog, which Robolectric records as the latest
		// one.
		android.app.Dialog filter = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((ViewGroup) filter.findViewById(R.id.select_all_feeds_container)).getChildAt(0).performClick();
		filter.findViewById(R.id.done_button).performClick();
	}

	/** Lets the app run until the activity shows the one text and not the other (if any), or about ten seconds. */
	private static void untilShown(Activity activity, String shown, String notShown) throws Exception {
		// The loop stops when shown is present and notShown is either null or absent; after 100
		// settles of 100 ms it stops anyway.
		for (int i = 0; i < 100 && !(text(activity).contains(shown) && (notShown == null || !text(activity).contains(notShown))); i++) {
			AppRunner.settle(100);
		}
	}

	/** The content server, answering each request for a Feedinator file after a second. */
	private static class SlowFeedinator extends server.ContentServer {
		SlowFeedinator(File folder, int port) throws IOException {
			super(folder, port);
		}

		@Override
		protected byte[] answer(String path, String query, String body) {
			// Every path that contains "Feedinator" is held for about a second; an interrupt only
			// cuts the wait short.
			if (path.contains("Feedinator")) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			return null;
		}
	}

	@Test
	public void aGroupFeedThatComesBackAtOnceIsShownOnceTheFeedListIsLoaded() throws Exception {
		home();
		// Downloads run and deliver at once, before the group's feed list could come from the database.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Type 132 with "1" opens Feedinator group 1, the group whose files are cached under
		// Feedinator/1/.
		Activity group = launch(132, "1");
		untilShown(group, "The main stage going up.", null);
		assertTrue(text(group), text(group).contains("The main stage going up."));
	}

	@Test
	public void aFeedPickedWhileTheServerIsSlowNarrowsTheGroupToThatFeed() throws Exception {
		// The server from startServer is stopped so the slow one can use the same port, which the
		// rewritten URLs already name.
		contentServer.stop();
		contentServer = new SlowFeedinator(SERVED, port);
		home();
		FeedinatorActivity group = (FeedinatorActivity) launch(132, "1");
		untilShown(group, "The main stage going up.", null);
		pickTheFirstFeed(group);
		untilShown(group, "Summer Jam lineup announced", "The main stage going up.");
		// Waiting past the one-second delay lets any late answer for the whole group arrive, so
		// the assertions below show it did not widen the list again.
		AppRunner.settle(1500);
		assertTrue(text(group), text(group).contains("Summer Jam lineup announced"));
		assertFalse(text(group), text(group).contains("The main stage going up."));
	}

	@Test
	public void feedinatorGroupIsFetchedCachedAndNotFetchedAgainUntilTheServerHasANewerOne() throws Exception {
		home();
		Activity group = launch(132, "1");
		assertTrue(group instanceof FeedinatorActivity);
		assertTrue(text(group), text(group).contains("The main stage going up."));
		// The cached copy must match the served group file byte for byte.
		File cached = new File(FileUtils.getVersionedDir(home, 97, "feeds", "Feedinator/1/", true, false), "feed.json");
		assertEquals(read(new File(SERVED, "Feeds/Feedinator/1/feed.json")), read(cached));

		// A last-modified time of 1000 ms marks the cache; if the next launch leaves it unchanged,
		// the file was not rewritten.
		cached.setLastModified(1000L);
		launch(132, "1");
		assertEquals(1000L, cached.lastModified());

		// Moving the served file's time a minute ahead makes the server copy newer, so the next
		// launch must rewrite the cache and change its time.
		new File(SERVED, "Feeds/Feedinator/1/feed.json").setLastModified(System.currentTimeMillis() + 60000L);
		launch(132, "1");
		assertNotEquals(1000L, cached.lastModified());

		// The filter dialog narrows the group to one feed, fetched on its own.
		pickTheFirstFeed((FeedinatorActivity) group);
		AppRunner.settle(1500);
		assertTrue(text(group), text(group).contains("Hot 97 News"));
		assertFalse(text(group), text(group).contains("The main stage going up."));
		// A single feed is cached in a subfolder named by its id under the group folder, here
		// Feedinator/1/1/.
		assertTrue(new File(FileUtils.getVersionedDir(home, 97, "feeds", "Feedinator/1/1/", true, false), "feed.json").exists());

		// A photo set opens the slideshow of its feed's own file.
		group = launch(132, "1");
		ListView list = (ListView) group.findViewById(android.R.id.list);
		shadowOf(list).performItemClick(1);
		// The intent is only inspected here and not run; its file URI points to feed 2 of group 1.
		Intent slideshow = shadowOf(group).getNextStartedActivity();
		assertEquals(FeedinatorSlideShowActivity.class.getName(), slideshow.getComponent().getClassName());
		assertTrue(slideshow.getStringExtra("com.dradetia.fileuri").endsWith("Feedinator/1/2/feed.json"));
	}

	@Test
	public void timelineShowsItsGroupsWithTheSlidingMenuAndATapOpensTheStoryReader() throws Exception {
		home();
		// MenuType 2 is stored before the timeline opens, and the sliding menu fragment is checked
		// below.
		prefs().newEditor().putInt("MenuType", 2).commit();
		Activity timeline = dispatch("content://com.dradetia.hot97summerjam/34?json={\"instanceid\":1}");
		assertTrue(timeline instanceof TimelineActivity);
		ExpandableListView list = (ExpandableListView) timeline.findViewById(R.id.timeline_expandable_list);
		// Three groups are shown; group 1 holds two children, which appear collapsed as "2 more
		// stories".
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));
		assertTrue(text(timeline), text(timeline).contains("2 more stories"));
		MainMenuFragment menu = (MainMenuFragment) ((FragmentActivity) timeline).getSupportFragmentManager().findFragmentById(R.id.sliding_menu);
		assertTrue(menu.getListAdapter().getCount() > 0);

		// Expanding group 1 and settling lets its child rows draw, so "Sound check" becomes
		// visible text.
		list.expandGroup(1);
		AppRunner.settle(300);
		assertTrue(text(timeline), text(timeline).contains("Sound check"));

		// With no convertView the adapter builds a new cell; clicking its inner layout is what
		// starts the story.
		TimelineCell first = (TimelineCell) list.getExpandableListAdapter().getGroupView(0, false, null, list);
		first.findViewById(R.id.list_item_cell_layout).performClick();
		Activity story = next(timeline);
		assertTrue(story instanceof StoryDetailActivity);
		String text = text(story);
		assertTrue(text, text.contains("Summer Jam lineup announced"));
		assertTrue(text, text.contains("Hot 97"));
		assertTrue(text, text.contains("The full lineup for this year's Summer Jam is out."));
	}

	@Test
	public void slideshowsPutThePhotosOfAFeedIntoTheSlideshowPage() throws Exception {
		home();
		// The slideshow template is fetched in the background after launch, so the test waits for
		// it before opening a slideshow.
		File template = waitFor(new File(FileUtils.getDir(home, "slideshow", true, false), "slideshow.html"));
		assertTrue(template.exists());

		Activity rss = launch(105, cloud + "Feeds/slideshow.xml");
		assertTrue(rss instanceof SlideshowActivity);
		// The web view is the first child of the container; the test reads the HTML handed to
		// loadDataWithBaseURL, which carries the photos script.
		String page = shadowOf((WebView) ((ViewGroup) rss.findViewById(R.id.slideshow_browser)).getChildAt(0)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("photos = [{ url: \"http://127.0.0.1:8097/Assets/gallery/stage1.png\", caption: \"The main stage\" },"
				+ "{ url: \"http://127.0.0.1:8097/Assets/gallery/stage2.png\", caption: \"Sound check\" }];slideshowPosition = 0;"));

		// Action 25 with id 2 and feedgroupid 1 opens feed 2 of group 1; its captions are the full
		// descriptions, unlike the RSS titles above.
		Activity photoSet = dispatch("content://com.dradetia.hot97summerjam/25?json={\"id\":\"2\",\"feedgroupid\":\"1\"}");
		assertTrue(photoSet instanceof FeedinatorSlideShowActivity);
		page = shadowOf((WebView) ((ViewGroup) photoSet.findViewById(R.id.slideshow_browser)).getChildAt(0)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("{ url: \"http://127.0.0.1:8097/Assets/gallery/stage2.png\", caption: \"Sound check before the doors open.\" }"));
	}

	@Test
	public void imageViewerPagesThroughTheImagesOfItsFolder() throws Exception {
		home();
		// The test waits for the second image so that both files are in the folder before the
		// pager counts them.
		waitFor(new File(FileUtils.getDir(home, "gallery", true, false), "stage2.png"));
		Activity viewer = launch(125, "gallery");
		assertTrue(viewer instanceof ImageViewerActivity);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.image_pager);
		assertEquals(2, pager.getAdapter().getCount());
		// The pager's current fragment is page 0, so its web view must show stage1.png.
		ImageFragment first = (ImageFragment) ((UrlFragmentPagerAdapter) pager.getAdapter()).getCurrentFragment();
		WebView web = (WebView) ((ViewGroup) first.getView().findViewById(R.id.image_fragment_web_container)).getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("gallery/stage1.png"));
	}

	@Test
	public void webPageIsKeptAndItsCopyShownAgainWithoutTheServer() throws Exception {
		home();
		Activity page = launch(104, cloud + "index.html");
		assertTrue(page instanceof HTMLViewerActivity);
		// The downloaded page is kept in the app's html/index folder; that local copy is what the
		// web view loads.
		File copy = new File(FileUtils.getDir(home, "html", "index", true, false), "index.html");
		WebView web = (WebView) page.findViewById(R.id.html_viewer_web);
		assertEquals("file:///" + copy.getPath(), shadowOf(web).getLastLoadedUrl());
		// The served file is trimmed before the comparison, so the kept copy equals its content
		// without surrounding whitespace.
		assertEquals(read(new File(SERVED, "index.html")).trim(), read(copy));

		// With the server stopped, the second launch still loads the same local copy.
		contentServer.stop();
		page = launch(104, cloud + "index.html");
		assertEquals("file:///" + copy.getPath(), shadowOf((WebView) page.findViewById(R.id.html_viewer_web)).getLastLoadedUrl());
	}

	private static Vector<Story> parse(File file) throws Exception {
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		// Every story the handler builds gets the id passed here, 7, as the assertion on the
		// second item shows.
		StoryFeedHandler handler = new StoryFeedHandler(7L, file.getName());
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new FileInputStream(file)));
		return handler.getStories();
	}

	@Test
	public void rssItemsAndAtomEntriesGiveTitleLinkImageAndText() throws Exception {
		Vector<Story> rss = parse(new File(SERVED, "Feeds/news.xml"));
		assertEquals(2, rss.size());
		// The item title is read back through getAuthor, which is where the handler puts it.
		assertEquals("Summer Jam lineup announced", rss.get(0).getAuthor());
		assertEquals("http://127.0.0.1:8097/lineup.html", rss.get(0).getLink());
		assertEquals("http://127.0.0.1:8097/Assets/gallery/stage1.png", rss.get(0).getImageUrl());
		assertEquals("The full lineup for this year's Summer Jam is out.", rss.get(0).getBody().trim());
		assertEquals(7L, rss.get(1).getStoryId());

		Vector<Story> atom = parse(new File(SERVED, "Feeds/social.xml"));
		assertEquals(2, atom.size());
		assertEquals("Who are you most excited to see?", atom.get(0).getAuthor());
		assertEquals("http://127.0.0.1:8097/index.html", atom.get(0).getLink());
		assertEquals("http://127.0.0.1:8097/Assets/gallery/stage2.png", atom.get(0).getImageUrl());
		assertEquals("http://127.0.0.1:8097/lineup.html", atom.get(1).getLink());
		assertEquals("Get yours before they are gone.", atom.get(1).getBody().trim());
	}

	@Test
	public void anItemWithAnUnreadableDateOrSortIdKeepsTheFeedAndEachItemItsOwnImage() throws Exception {
		// The first item has an unparsable pubDate and a sort id padded with spaces; parsing must
		// still yield both items.
		File feed = Files.createTempFile("feed", ".xml").toFile();
		Files.write(feed.toPath(), ("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>"
				+ "<item><title>Doors</title><pubDate>yesterday</pubDate><seedsortid> 3 </seedsortid>"
				+ "<media:thumbnail url=\"http://127.0.0.1:8097/a.png\" /></item>"
				+ "<item><title>Lineup</title><image>http://127.0.0.1:8097/b.png</image></item></channel></rss>").getBytes("UTF-8"));
		Vector<Story> stories = parse(feed);
		assertEquals(2, stories.size());
		// The first image comes from the media:thumbnail url attribute and the second from the
		// image element; neither is carried over to the other item.
		assertEquals("http://127.0.0.1:8097/a.png", stories.get(0).getImageUrl());
		assertEquals("http://127.0.0.1:8097/b.png", stories.get(1).getImageUrl());
	}

	@Test
	public void aMomentWithoutTextIsShownWithAnEmptyCaption() throws Exception {
		File moments = Files.createTempFile("feed", ".json").toFile();
		Files.write(moments.toPath(), ("[{\"ImageList\":[\"http://127.0.0.1:8097/a.png\"]},"
				+ "{\"ImageList\":[\"http://127.0.0.1:8097/b.png\"],\"Content\":\"Doors\"}]").getBytes("UTF-8"));
		// The task is run and awaited with get; its entry title holds the photos script, with an
		// empty caption where Content is missing.
		DataCallback.FileEntry entry = new ExtractTask(null).execute(moments, 0L).get();
		assertEquals("photos = [{ url: \"http://127.0.0.1:8097/a.png\", caption: \"\" },"
				+ "{ url: \"http://127.0.0.1:8097/b.png\", caption: \"Doors\" }];", entry.title);
	}

	@Test
	public void pinnedJsonFeedsKeepOnlyThePostsOfTheirAuthor() throws Exception {
		String url = cloud + "Feeds/wall.json";
		// With "97" as the last Feed argument the script leaves out the "Can't wait" post, and
		// with "" it keeps it; the apostrophe appears escaped as \' in the script.
		String script = new FeedParseTask().execute(new Feed[] { new Feed(5L, "Wall", url, 1, true, "97") }).get();
		assertTrue(script, script.contains("caption: \"Doors open at 2\""));
		assertTrue(script, script.contains("caption: \"Lineup is out\""));
		assertFalse(script, script.contains("Can\\'t wait"));

		script = new FeedParseTask().execute(new Feed[] { new Feed(5L, "Wall", url, 1, true, "") }).get();
		assertTrue(script, script.contains("caption: \"Can\\'t wait\""));
	}
}
