/*
 * Tests the plug-in's engine-facing calls on a Robolectric activity, with Robolectric shadows
 * playing the permissions, cameras, display and vibrator. Results reach the engine two ways: as
 * return values, and as messages queued for a later Update. Frame imitates one engine frame, and
 * HostDiscoveryTest and WiFiManagementTest reuse Frame and Types. Every test except the debug one
 * calls Init first.
 */
package solmero.com.nativefeatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;

import solmero.com.androidapilibrary.APIPluginClass;

@RunWith( RobolectricTestRunner.class )
public class NativeFeaturesTest
{
	private Activity m_activity;

	@Before
	public void setUp()
	{
		// setup() takes the activity through create, start and resume, so each test gets a fresh
		// resumed activity.
		m_activity = Robolectric.buildActivity( Activity.class ).setup().get();
	}

	/** Calls Update() once and drains the queue, as the engine does each frame. */
	static List<NativeFeatures.PluginMessage> Frame()
	{
		// Update goes first, because queued messages become visible only after it, as the async
		// log test shows. The loop then drains everything, so no message leaks into the next
		// frame.
		NativeFeatures.Update();
		List<NativeFeatures.PluginMessage> messages = new ArrayList<>();
		while ( NativeFeatures.HasMessage() )
			messages.add( NativeFeatures.GetFirstMessage() );
		return messages;
	}

	/**
	 * Reduces messages to their types, so a test can compare order and count against List.of while
	 * ignoring payloads.
	 */
	static List<Integer> Types( List<NativeFeatures.PluginMessage> messages )
	{
		List<Integer> types = new ArrayList<>();
		for ( NativeFeatures.PluginMessage m : messages )
			types.add( m.msgType );
		return types;
	}

	@Test
	public void asyncLogComesOutOfTheQueueAfterUpdate()
	{
		NativeFeatures.Init( m_activity, m_activity, true, true );
		// Right after Init the log line is not yet readable, and an empty queue gives null rather
		// than an exception.
		assertNull( NativeFeatures.GetFirstMessage() );

		List<NativeFeatures.PluginMessage> messages = Frame();
		// A log line reads as the level in brackets, then the source name and the text.
		assertEquals( NativeFeatures.kMsgTypeEvtOutputLogInfo, messages.get( 0 ).msgType );
		assertEquals( "[Info] HostDiscovery: Initializing Native HostDiscovery...", messages.get( 0 ).additionalData );
		assertFalse( NativeFeatures.HasMessage() );
		assertNull( NativeFeatures.GetFirstMessage() );
	}

	@Test
	public void disabledLogPutsNothingInTheQueue()
	{
		NativeFeatures.Init( m_activity, m_activity, false, true );
		// With the first flag false, not even the initialization log line is queued.
		assertTrue( Frame().isEmpty() );
	}

	@Test
	public void initHoldsTheMulticastAndWiFiLocks()
	{
		NativeFeatures.Init( m_activity, m_activity, false, false );
		// s_mcLock and s_wLock are read directly, which works because this test sits in the same
		// package; both locks are held as soon as Init returns.
		assertTrue( NativeFeatures.s_mcLock.isHeld() );
		assertTrue( NativeFeatures.s_wLock.isHeld() );
	}

	@Test
	public void grantedCameraPermissionGives8()
	{
		NativeFeatures.Init( m_activity, m_activity, false, false );
		shadowOf( m_activity.getApplication() ).grantPermissions( Manifest.permission.CAMERA );

		// A granted permission is answered at once by the return value, and the granted event is
		// also queued for the next frame.
		assertEquals( NativeFeatures.kPermissionResultAllowed, NativeFeatures.CheckOrRequestCameraPermission() );
		assertEquals( List.of( NativeFeatures.kMsgTypeEvtCameraPermissionGranted ), Types( Frame() ) );
	}

	@Test
	public void undeterminedCameraPermissionIsRequestedAndTheGrantQueued()
	{
		NativeFeatures.Init( m_activity, m_activity, false, false );
		shadowOf( m_activity.getApplication() ).denyPermissions( Manifest.permission.CAMERA );

		// A permission that is not granted, with no rationale to show, returns NotDetermined and
		// makes the activity request CAMERA.
		assertEquals( NativeFeatures.kPermissionResultNotDetermined, NativeFeatures.CheckOrRequestCameraPermission() );
		assertEquals( Manifest.permission.CAMERA, shadowOf( m_activity ).getLastRequestedPermission().requestedPermissions[0] );
		// a frame while the system dialog is still up
		assertTrue( Frame().isEmpty() );

		// The grant happens with no result callback delivered to the plug-in, yet the next frame
		// carries the granted event, so the test expects Update to notice the change itself.
		shadowOf( m_activity.getApplication() ).grantPermissions( Manifest.permission.CAMERA );
		assertEquals( List.of( NativeFeatures.kMsgTypeEvtCameraPermissionGranted ), Types( Frame() ) );
	}

	@Test
	public void deniedCameraPermissionWithRationaleGives9()
	{
		NativeFeatures.Init( m_activity, m_activity, false, false );
		shadowOf( m_activity.getApplication() ).denyPermissions( Manifest.permission.CAMERA );
		shadowOf( m_activity.getPackageManager() ).setShouldShowRequestPermissionRationale( Manifest.permission.CAMERA, true );

		// When a rationale should be shown, the result is NotAllowed and a denied event is queued.
		assertEquals( NativeFeatures.kPermissionResultNotAllowed, NativeFeatures.CheckOrRequestCameraPermission() );
		assertEquals( List.of( NativeFeatures.kMsgTypeEvtCameraPermissionDenied ), Types( Frame() ) );
	}

	@Test
	public void openDeviceSettingsStartsTheAppDetailsScreen()
	{
		NativeFeatures.Init( m_activity, m_activity, false, false );
		assertTrue( NativeFeatures.HasOpenDeviceSettingsCapability() );

		NativeFeatures.OpenDeviceSettings();
		Intent started = shadowOf( m_activity ).getNextStartedActivity();
		assertEquals( Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction() );
		// Uri.fromParts with a null fragment gives "package:" followed by the package name.
		assertEquals( Uri.fromParts( "package", m_activity.getPackageName(), null ), started.getData() );
	}

	@Test
	public void frontCameraOrientationComesFromItsSensor()
	{
		NativeFeatures.Init( m_activity, m_activity, false, false );
		CameraManager cm = (CameraManager) m_activity.getSystemService( Context.CAMERA_SERVICE );
		shadowOf( cm ).addCamera( "0", Camera( CameraCharacteristics.LENS_FACING_BACK, 90 ) );
		// With only a back camera present, the result is -1; the back camera's 90 is never
		// returned.
		assertEquals( -1, NativeFeatures.GetFrontFacingCameraOrientation() );

		shadowOf( cm ).addCamera( "1", Camera( CameraCharacteristics.LENS_FACING_FRONT, 270 ) );
		// The front camera's SENSOR_ORIENTATION comes back unchanged.
		assertEquals( 270, NativeFeatures.GetFrontFacingCameraOrientation() );
	}

	private static CameraCharacteristics Camera( int facing, int orientation )
	{
		// The characteristics hold only the facing and sensor-orientation keys, the two that the
		// orientation lookup is tested on.
		CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf( c ).set( CameraCharacteristics.LENS_FACING, facing );
		shadowOf( c ).set( CameraCharacteristics.SENSOR_ORIENTATION, orientation );
		return c;
	}

	@Test
	public void deviceOrientationFollowsTheDisplayRotation()
	{
		NativeFeatures.Init( m_activity, m_activity, false, false );
		shadowOf( ShadowDisplay.getDefaultDisplay() ).setRotation( Surface.ROTATION_270 );
		// Surface.ROTATION_270 is the constant 3, yet 270 is expected, so the rotation is
		// converted to degrees.
		assertEquals( 270, NativeFeatures.GetDeviceDefaultOrientation() );
	}

	@Test
	public void vibrateRunsTheVibratorForTheGivenTime()
	{
		NativeFeatures.Init( m_activity, m_activity, false, false );
		// Only the duration is checked; the second argument 0 is not observed by the test.
		NativeFeatures.Vibrate( 300, 0 );
		ShadowVibrator vibrator = shadowOf( (android.os.Vibrator) m_activity.getSystemService( Context.VIBRATOR_SERVICE ) );
		assertTrue( vibrator.isVibrating() );
		assertEquals( 300, vibrator.getMilliseconds() );
	}

	@Test
	public void debugTestLogsUnderTheUnityTag()
	{
		// Runs without Init. DebugTest writes "Test!" under the Unity log tag, which ShadowLog
		// captures.
		new APIPluginClass().DebugTest();
		assertEquals( "Test!", ShadowLog.getLogsForTag( "Unity" ).get( 0 ).msg );
		assertEquals( 42, NativeFeatures.MeaningOfLife() );
	}
}
