/*
 * Robolectric tests for UI and bridge helpers. They cover the emoji text-view helper's filters and
 * transformation, back-gesture scaling of containers, MultiAdapter's event and factory paths, and
 * small wrappers for media metrics, approval replies and the system trust manager.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.TrackChangeEvent;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import app.bridge.EnabledApprovalCallback;
import app.bridge.MetricsBuilderHelper;
import app.bridge.ReplyHandler;
import app.bridge.SystemTrustManager;
import app.elrivio.BottomBackProgress;
import app.elrivio.SideBackProgress;
import app.emoji.EmojiInputConnection;
import app.emoji.EmojiInputFilter;
import app.emoji.EmojiTextViewDelegate;
import app.emoji.EmojiTextViewHelper;
import app.emoji.EmojiTransformationMethod;
import app.media.MultiAdapter;

import com.google.firebase.datatransport.TransportRegistrar;

import host.Host;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import analytics.StatsCollector;
import playback.PlaybackListener;
import playerfailure.PlaybackFailure;

@RunWith(RobolectricTestRunner.class)
public class UiHelpersTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a freshly set-up Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void emojiHelperAddsAndRemovesItsFilterAndTransformation() {
        EditText text = new EditText(activity);
        InputFilter length = new InputFilter.LengthFilter(5);
        text.setFilters(new InputFilter[] {length});
        text.setTransformationMethod(SingleLineTransformationMethod.getInstance());
        EmojiTextViewHelper helper = new EmojiTextViewHelper(text);
        // Enabling twice still adds only one filter: the count stays 2, the emoji filter follows
        // the existing length filter, and the earlier transformation is kept as the wrapper's
        // original.
        helper.setEnabled(true);
        helper.setEnabled(true);
        assertEquals(2, text.getFilters().length);
        assertTrue(text.getFilters()[1] instanceof EmojiInputFilter);
        assertSame(SingleLineTransformationMethod.getInstance(), ((EmojiTransformationMethod) text.getTransformationMethod()).original);
        // Plain ASCII set while enabled passes through unchanged.
        text.setText("ab");
        assertEquals("ab", text.getText().toString());
        // Disabling restores the exact original filter array and the unwrapped transformation.
        helper.setEnabled(false);
        assertArrayEquals(new InputFilter[] {length}, text.getFilters());
        assertSame(SingleLineTransformationMethod.getInstance(), text.getTransformationMethod());

        text.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // A password transformation is left unwrapped when the helper is enabled.
        helper.setEnabled(true);
        assertSame(PasswordTransformationMethod.getInstance(), text.getTransformationMethod());

        // Without an emoji instance the delegate leaves the view alone.
        EmojiTextViewDelegate delegate = new EmojiTextViewDelegate(text);
        InputFilter[] filters = {length};
        // The very array passed in comes back, not a copy. setEnabled(false) then only clears the
        // helper's flag.
        assertSame(filters, delegate.getFilters(filters));
        delegate.setEnabled(false);
        assertFalse(delegate.textViewHelper.enabled);
        assertTrue(text.getTransformationMethod() instanceof PasswordTransformationMethod);

        text.setText("hello");
        EditorInfo info = new EditorInfo();
        EmojiInputConnection connection = new EmojiInputConnection(info, new BaseInputConnection(text, true), text);
        // Deleting two characters before the cursor succeeds and leaves the EditorInfo extras
        // untouched (null).
        assertTrue(connection.deleteSurroundingText(2, 0));
        assertEquals(null, info.extras);
    }

    /**
     * Lays out a parent of the given size with one child at half that size, so scaling has a real
     * width and height to work from.
     */
    private FrameLayout laidOut(int width, int height) {
        FrameLayout parent = new FrameLayout(activity);
        View child = new View(activity);
        parent.addView(child, new FrameLayout.LayoutParams(width / 2, height / 2));
        parent.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, width, height);
        return parent;
    }

    @Test
    public void backProgressScalesTheContainerAndKeepsChildrenInProportion() {
        // Expected scales are in dp times density. At full progress the bottom gesture shrinks
        // width by 48 dp and height by 24 dp, pivoted on the bottom edge (y = 960).
        float density = activity.getResources().getDisplayMetrics().density;
        FrameLayout bottom = laidOut(480, 960);
        BottomBackProgress bottomProgress = new BottomBackProgress(bottom);
        assertEquals(300, bottomProgress.mediumAnimationDurationMs);
        bottomProgress.applyBackProgress(1f);
        assertEquals(1f - 48 * density / 480, bottom.getScaleX(), 1e-4);
        assertEquals(1f - 24 * density / 960, bottom.getScaleY(), 1e-4);
        assertEquals(960f, bottom.getPivotY(), 0);
        // The child's Y scale is the parent's scaleX / scaleY. With the parent's uneven scaling,
        // the child's net scale matches on both axes and its proportions hold.
        assertEquals(bottom.getScaleX() / bottom.getScaleY(), bottom.getChildAt(0).getScaleY(), 1e-4);
        AnimatorSet reset = bottomProgress.createBackAnimator();
        reset.start();
        // end() jumps the reset animator to its final values, which returns parent and child to
        // scale 1.
        reset.end();
        assertEquals(1f, bottom.getScaleX(), 0);
        assertEquals(1f, bottom.getChildAt(0).getScaleY(), 0);

        FrameLayout side = laidOut(400, 800);
        new SideBackProgress(side).applySideProgress(1f, true, Gravity.RIGHT);
        // Swiping from the edge the container is not on shrinks it, pivoted on its right edge.
        assertEquals(1f - 24 * density / 400, side.getScaleX(), 1e-4);
        assertEquals(400f, side.getPivotX(), 0);
        assertEquals(1f, side.getChildAt(0).getScaleX(), 0);
        // A swipe from the container's own side (left) grows it by 8 dp, pivoted on its left edge.
        FrameLayout grow = laidOut(400, 800);
        new SideBackProgress(grow).applySideProgress(1f, true, Gravity.LEFT);
        assertEquals(1f + 8 * density / 400, grow.getScaleX(), 1e-4);
        assertEquals(0f, grow.getPivotX(), 0);

        // A view that was never measured has zero size, and applying progress leaves it at scale
        // 1.
        FrameLayout unmeasured = new FrameLayout(activity);
        new BottomBackProgress(unmeasured).applyBackProgress(1f);
        assertEquals(1f, unmeasured.getScaleX(), 0);
    }

    @Test
    public void multiAdapterRaisesPlayerEventsAndBuildsItsParts() {
        List<Object> events = new ArrayList<>();
        PlaybackListener listener = new PlaybackListener() {
            @Override public void onPlayerError(PlaybackFailure error) { events.add(error); }

            @Override public void onRenderedFirstFrame() { events.add("frame"); }
        };
        // Event 14 delivers a PlaybackFailure with code 1003 whose cause reports the release
        // timeout. Event 15 calls onRenderedFirstFrame. Event 16 fails with ClassCastException for
        // this listener.
        new MultiAdapter(14).handleEvent(listener);
        new MultiAdapter(15).handleEvent(listener);
        PlaybackFailure failure = (PlaybackFailure) events.get(0);
        assertEquals(1003, failure.errorCode);
        assertEquals("Player release timed out.", failure.getCause().getMessage());
        assertEquals("frame", events.get(1));
        try {
            new MultiAdapter(16).handleEvent(listener);
            fail();
        } catch (ClassCastException expected) {
        }
        // Selectors 0 and 1 build registrars whose destinations are "current" and "legacy".
        assertTrue(new MultiAdapter(0).apply(null) instanceof StatsCollector);
        assertEquals("current", ((TransportRegistrar) new MultiAdapter(0).getRegistrar(null)).destination);
        assertEquals("legacy", ((TransportRegistrar) new MultiAdapter(1).getRegistrar(null)).destination);
        try {
            // The message is the second argument, then the object, then a closing quote: "bad \""
            // with "x" gives bad "x".
            MultiAdapter.throwIllegalArgumentWithObject("x", "bad \"");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("bad \"x\"", e.getMessage());
        }
    }

    @Test
    public void apiWrappersPassTheirValuesOn() throws Exception {
        // The helpers return the builder, so calls chain. Player name and version are filled in by
        // the helpers, as asserted.
        PlaybackMetrics.Builder metrics = MetricsBuilderHelper.withPlayerVersion(MetricsBuilderHelper.withPlayerName(new PlaybackMetrics.Builder()));
        MetricsBuilderHelper.applyNetworkBytesRead(metrics, 1234L);
        MetricsBuilderHelper.applyAudioUnderrunCount(metrics, 3);
        PlaybackMetrics built = metrics.build();
        assertEquals("AndroidXMedia3", built.getPlayerName());
        assertEquals("1.8.0", built.getPlayerVersion());
        assertEquals(1234L, built.getNetworkBytesRead());
        assertEquals(3, built.getAudioUnderrunCount());
        TrackChangeEvent.Builder track = new TrackChangeEvent.Builder(TrackChangeEvent.TRACK_TYPE_VIDEO);
        MetricsBuilderHelper.applyWidth(track, 1920);
        MetricsBuilderHelper.applyCodecName(track, "avc");
        TrackChangeEvent event = track.build();
        assertEquals(1920, event.getWidth());
        assertEquals("avc", event.getCodecName());

        Host.Reply approved = new Host.Reply();
        // With the callback enabled the input is passed on to the reply; disabled, the reply is
        // false whatever the input.
        new EnabledApprovalCallback(new ReplyHandler(approved, 7), true).invoke(true);
        assertEquals(true, approved.value);
        Host.Reply disabled = new Host.Reply();
        new EnabledApprovalCallback(new ReplyHandler(disabled, 7), false).invoke(true);
        assertEquals(false, disabled.value);

        try {
            // An empty chain is rejected with either exception type. The accepted issuers come
            // from the system store and are non-empty.
            new SystemTrustManager().checkServerTrusted(new X509Certificate[0], "RSA");
            fail("an empty chain is not trusted");
        } catch (CertificateException | IllegalArgumentException expected) {
        }
        assertTrue(new SystemTrustManager().getAcceptedIssuers().length > 0);
    }
}
