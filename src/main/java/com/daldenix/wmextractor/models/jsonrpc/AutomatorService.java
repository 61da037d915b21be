package com.daldenix.wmextractor.models.jsonrpc;

import com.daldenix.wmextractor.models.jsonrpc.exceptions.NotImplementedException;
import com.daldenix.wmextractor.models.jsonrpc.exceptions.UiObjectNotFoundException;
import com.daldenix.wmextractor.models.jsonrpc.models.DeviceInfo;
import com.daldenix.wmextractor.models.jsonrpc.models.ObjInfo;
import com.daldenix.wmextractor.models.jsonrpc.models.Selector;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Remote UI-automation calls. Most element actions come in two forms. One takes a Selector and
 * looks the element up for that call. The other takes a name string returned earlier by
 * getUiObject, getChild or getFromParent.
 */
public interface AutomatorService {
	
	/**
	 * JSON-RPC 2.0 reserves -32000 to -32099 for server-defined errors; this is the start of that
	 * range.
	 */
	public static final int ERROR_CODE_BASE = -32000;
	
	/**
	 * Tests the connection with the server.
	 */
	public String ping();
	
	/**
	 * Gets device information both static and dynamic. This info objects contains the
	 * properties declared in {@code DeviceInfo}.
	 */
	public DeviceInfo deviceInfo();
	
	/**
	 * Clicks raw screen coordinates, with no element lookup.
	 */
	public boolean click(int x, int y);

	/**
	 * steps sets how many moves the gesture is split into, so more steps give a slower drag. May
	 * throw NotImplementedException where the server lacks support.
	 */
	public boolean drag(int startX, int startY, int endX, int endY, int steps) throws NotImplementedException;
	
	/**
	 * Same step rule as drag, without the NotImplementedException.
	 */
	public boolean swipe(int startX, int startY, int endX, int endY, int steps);
	
	public boolean swipePoints(int[] points, int steps);
	
	public boolean injectInputEvent(int action, float x, float y, int metaState);

	/**
	 * Initiates a UI hierarchy dump and retrieves the resulting XML and
	 * writes it to the FS.
	 * 
	 * @param includeWd
	 *            include the WatcherDog?
	 * @param file
	 *            destination
	 */
	@Deprecated
	public String dumpWindowHierarchy(boolean includeWd, String file);

	/**
	 * Initiates a UI hierarchy dump and retrieves the resulting XML which is sent in the response.
	 * 
	 * @param includeWd
	 *            include the WatcherDog?
	 */
	public String dumpWindowHierarchy(boolean includeWd);
	
	/**
	 * Declares NotImplementedException, so callers must handle servers that do not provide
	 * screenshots.
	 */
	public String takeScreenshot(String filename, float scale, int quality) throws NotImplementedException;

	public void freezeRotation(boolean freeze) throws RemoteException;

	public void setOrientation(String orientation) throws RemoteException, NotImplementedException;

	/**
	 * Gets the last traversed text.
	 */
	public String getLastTraversedText();

	/**
	 * Resets the value returned by getLastTraversedText.
	 */
	public void clearLastTraversedText();

	/**
	 * Opens the notification shade.
	 * @return {@code true} if notification is now open.
	 */
	public boolean openNotification() throws NotImplementedException;

	public boolean openQuickSettings() throws NotImplementedException;

	/**
	 * Watchers are addressed by the name they were registered under.
	 */
	public boolean hasWatcherTriggered(String watcherName);

	public boolean hasAnyWatcherTriggered();

    /**
     * The target is clicked when all conditions match.
     */
    public void registerClickUiObjectWatcher(String name, Selector[] conditions, Selector target);

    /**
     * Registers a watcher that presses the given keys when all conditions match.
     */
    public void registerPressKeyskWatcher(String name, Selector[] conditions, String[] pressKeys);

	public void removeWatcher(String name);

	/**
	 * Clears triggered flags without removing the watchers, so hasWatcherTriggered starts over.
	 */
	public void resetWatcherTriggers();

	public void runWatchers();

	public String[] getWatchers();

	/**
	 * Takes a key name, whereas pressKeyCode takes a numeric code with optional metaState.
	 */
	public boolean pressKey(String key) throws RemoteException;

	public boolean pressKeyCode(int keyCode);

	public boolean pressKeyCode(int keyCode, int metaState);

	public void wakeUp() throws RemoteException;

	public void sleep() throws RemoteException;

	public boolean isScreenOn() throws RemoteException;

	/**
	 * Waits until the device is idle.
	 */
	public void waitForIdle(long timeout);

	/**
	 * @return {@code true} if the event was caught
	 */
	public boolean waitForWindowUpdate(String packageName, long timeout);

	/**
	 * </p>Instantiates an {@code UiObject} using <String, Object>map filter to find the {@code UiObject}
	 * and perform {@code uiObject.clearTextField()}.</p>
	 *
	 * @throws UiObjectNotFoundException
     */
	public void clearTextField(Selector selector) throws UiObjectNotFoundException;

	/**
	 * </p>Instantiates an {@code UiObject} using <String, Object>map filter to find the {@code UiObject}
	 * and perform {@code uiObject.getText()}.</p>
	 *
	 * @throws UiObjectNotFoundException
	 */
	public String getText(Selector selector) throws UiObjectNotFoundException;

	/**
	 * </p>Instantiates an {@code UiObject} using <String, Object>map filter to find the {@code UiObject}
	 *  and perform {@code uiObject.setText(String)}.</p>
	 *
	 * @throws UiObjectNotFoundException
	 */
	public boolean setText(Selector selector, String text) throws UiObjectNotFoundException;

	/**
	 * </p>Instantiates an {@code UiObject} using <String, Object>map filter to find the {@code UiObject}
	 * and perform {@code uiObject.click()}.</p>
	 *
	 * @throws UiObjectNotFoundException
	 */
	public boolean click(Selector selector) throws UiObjectNotFoundException;

	/**
	 * </p>Instantiates an {@code UiObject} using <String, Object>map filter to find the {@code UiObject}
	 * and perform {@code uiObject.click(UiDevice.PointerCoords)}.</p>
	 *
	 * @throws UiObjectNotFoundException
	 */
	public boolean click(Selector selector, String pointerCoords) throws UiObjectNotFoundException;

	/**
	 * </p>Instantiates an {@code UiObject} using <String, Object>map filter to find the {@code UiObject}
	 * and perform {@code uiObject.clickAndWaitForNewWindow(long timeout)}.</p>
	 *
	 * @throws UiObjectNotFoundException
	 */
	public boolean clickAndWaitForNewWindow(Selector selector, long timeout) throws UiObjectNotFoundException;

	/**
	 * </p>Instantiates an {@code UiObject} using <String, Object>map filter to find the {@code UiObject}
	 * and perform {@code uiObject.longClick()}.</p>
	 *
	 * @throws UiObjectNotFoundException
	 */
	public boolean longClick(Selector selector) throws UiObjectNotFoundException;

	/**
	 * </p>Instantiates an {@code UiObject} using <String, Object>map filter to find the {@code UiObject}
	 * and perform {@code uiObject.longClick(UiDevice.PointerCoords)}.</p>
	 *
	 * @throws UiObjectNotFoundException
	 */
	public boolean longClick(Selector selector, String pointerCoords) throws UiObjectNotFoundException;

	/**
	 * </p>Instantiates an {@code UiObject} using <String, Object>map filter to find the {@code UiObject}
	 * and perform {@code uiObject.dragTo(UiObject, int steps)}.</p>
	 *
	 * @throws UiObjectNotFoundException
	 */
	public boolean dragTo(Selector selector, Selector destObj, int steps) throws UiObjectNotFoundException, NotImplementedException;

	/**
	 * </p>Instantiates an {@code UiObject} using <String, Object>map filter to find the {@code UiObject}
	 * and perform {@code uiObject.dragTo(int, int, int)}.</p>
	 *
	 * @throws UiObjectNotFoundException
	 */
	public boolean dragTo(Selector selector, int x, int y, int steps) throws UiObjectNotFoundException, NotImplementedException;

	/**
	 * </p>Instantiates an {@code UiObject} using <String, Object>map filter to use {@code uiObject.exists()}.</p>
	 */
	public boolean exist(Selector selector);

	/**
	 * </p>Instantiates an {@code UiObject} using <String, Object>map filter to obtain {@code uiObject.getInfo()}.</p>
	 *
	 * @return {@code ObjInfo}
	 *
	 * @throws UiObjectNotFoundException
	 */
	public ObjInfo objInfo(Selector selector) throws UiObjectNotFoundException;

	/**
	 * Uses the {@code UiSelector} to query all current UI components and return the total count.
	 * 
	 * @param selector
	 *            the selector filter (Map)
	 * 
	 * @return The number of UI components found
	 */
	public int count(Selector selector);

	/**
	 * Returns an array of {@code ObjInfo} describing all current UI components that
	 * match {@code selector}.
	 * 
	 * @param selector
	 *            the selector filter (Map)
	 * 
	 * @return {@code ObjInfo[]}
	 */
	public ObjInfo[] objInfoOfAllInstances(Selector selector);

	/**
	 * </p>Instantiates an {@code UiObject} using <String, Object>map filter to perform {@code uiObject.swipe()}.</p>
	 *
	 * @throws UiObjectNotFoundException
	 */
	public boolean swipe(Selector selector, String direction, int steps) throws UiObjectNotFoundException;

	/**
	 * </p>Instantiates an {@code UiObject} using <String, Object>map filter to perform {@code uiObject.swipe()}.</p>
	 *
	 * @throws UiObjectNotFoundException
	 */
	public boolean swipe(Selector selector, String direction, float percent, int steps) throws UiObjectNotFoundException;
	
	/**
	 * </p>Instantiates an {@code UiObject} using <String, Object>map filter to perform
	 * {@code uiObject.waitForExists()}.</p>
	 */
	public boolean waitForExists(Selector selector, long timeout);
	
    /**
     * </p>Instantiates an {@code UiObject} using <String, Object>map filter to perform
     * {@code uiObject.waitUntilGone()}.</p>
     */
    public boolean waitUntilGone(Selector selector, long timeout);

	/**
	 * </p>Instantiates an {@code UiScrollable} using <String, Object> map filter to perform
	 * {@code uiObject.flingBackward()}.</p>
	 *
	 * @throws UiObjectNotFoundException
	 */
	public boolean flingBackward(Selector selector, boolean vertically) throws UiObjectNotFoundException;

	/**
	 * </p>Instantiates an {@code UiScrollable} using <String, Object> map filter to perform
	 * {@code uiObject.flingForward()}.</p>
	 *
	 * @throws UiObjectNotFoundException
	 */
	public boolean flingForward(Selector selector, boolean vertically) throws UiObjectNotFoundException;

	/**
	 * </p>Instantiates an {@code UiScrollable} using <String, Object> map filter to perform
	 * {@code uiObject.flingToBeginning()}.</p>
	 *
	 * @throws UiObjectNotFoundException
	 */
	public boolean flingToBeginning(Selector selector, boolean vertically, int maxSwipes) throws UiObjectNotFoundException;

	/**
	 * </p>Instantiates an {@code UiScrollable} using <String, Object> map filter to perform
	 * {@code uiObject.flingToEnd()}.</p>
	 *
	 * @throws UiObjectNotFoundException
	 */
	public boolean flingToEnd(Selector selector, boolean vertically, int maxSwipes) throws UiObjectNotFoundException;

	/**
	 * </p>Instantiates an {@code UiScrollable} using <String, Object> map filter to perform
	 * {@code uiObject.scrollBackward()}.</p>
	 *
	 * @throws UiObjectNotFoundException
	 */
	public boolean scrollBackward(Selector selector, boolean vertically, int steps) throws UiObjectNotFoundException;

	/**
	 * </p>Instantiates an {@code UiScrollable} using <String, Object> map filter to perform
	 * {@code uiObject.scrollForward()}.</p>
	 *
	 * @throws UiObjectNotFoundException
	 */
	public boolean scrollForward(Selector selector, boolean vertically, int steps) throws UiObjectNotFoundException;
	 
	/**
	 * </p>Instantiates an {@code UiScrollable} using <String, Object> map filter to perform
	 * {@code uiObject.scrollToBeginning()}.</p>
	 *
	 * @throws UiObjectNotFoundException
	 */
	public boolean scrollToBeginning(Selector selector, boolean vertically, int maxSwipes, int steps) throws UiObjectNotFoundException;

	/**
	 * </p>Instantiates an {@code UiScrollable} using <String, Object> map filter to perform
	 * {@code uiObject.scrollToEnd()}.</p>
	 *
	 * @throws UiObjectNotFoundException
	 */
	public boolean scrollToEnd(Selector selector, boolean vertically, int maxSwipes, int steps) throws UiObjectNotFoundException;
	
	/**
	 * </p>Instantiates an {@code UiScrollable} using <String, Object> map filter and scrolls
	 * the container until the element matching {@code selector} is visible.</p>
	 *
	 * @param container
	 * @param selector
	 * @param inSearch
	 * @return true if element was found
	 * @throws UiObjectNotFoundException
	 */
	public boolean scrollTo(Selector container, Selector selector, boolean inSearch) throws UiObjectNotFoundException;

	/**
	 * </p>Instantiates an {@code UiScrollable} using <String, Object> map filter to perform
	 * {@code uiObject.getChildByText(UiSelector, String)} with the given filter to exactly match the text.
	 *
	 * @param container
	 * @param uiSelector
	 * @param text
	 * @return name of the returned child
	 * @throws UiObjectNotFoundException if a match cannot be found
	 */
	public String childByText(Selector container, Selector uiSelector, String text) throws UiObjectNotFoundException;

	/**
	 * </p>Instantiates an {@code UiScrollable} using <String, Object> map filter to perform
	 * {@code uiObject.getChildByText(UiSelector, String)} with the given filter to (optionally) match the text.
	 *
	 * @param container
	 * @param uiSelector
	 * @param text
	 * @param inSearch
	 * @return name of the returned child
	 * @throws UiObjectNotFoundException if a match cannot be found
	 */
	public String childByText(Selector container, Selector uiSelector, String text, boolean inSearch) throws UiObjectNotFoundException;

	/**
	 * </p>Instantiates an {@code UiScrollable} using <String, Object> map filter to perform
	 * {@code uiObject.getChildByDescription(UiSelector, String)} with the given filter to exactly match
	 * the description.</p>
	 *
	 * @param container
	 * @param uiSelector
	 * @param text
	 * @return name of the returned child
	 * @throws UiObjectNotFoundException if a match cannot be found
	 */
	public String childByDescription(Selector container, Selector uiSelector, String text) throws UiObjectNotFoundException;

	/**
	 * </p>Instantiates an {@code UiScrollable} using <String, Object> map filter to perform
	 * {@code uiObject.getChildByDescription(UiSelector, String)} with the given filter to (optionally)
	 * match the description.</p>
	 *
	 * @param container
	 * @param uiSelector
	 * @param text
	 * @param inSearch
	 * @return name of the returned child
	 * @throws UiObjectNotFoundException if a match cannot be found
	 */
	public String childByDescription(Selector container, Selector uiSelector, String text, boolean inSearch) throws UiObjectNotFoundException;

	/**
	 * </p>Instantiates an {@code UiScrollable} using <String, Object> map filter to perform
	 * {@code uiObject.getChildByInstance(UiSelector, int)} which matches one of the child
	 * at the given index starting from 0.</p>
	 *
	 * @param container
	 * @param uiSelector
	 * @param instance
	 * @return name of the returned child
	 * @throws UiObjectNotFoundException if a match cannot be found
	 */
	public String childByInstance(Selector container, Selector uiSelector, int instance) throws UiObjectNotFoundException;
	
	/**
	 * Returns a name for the found object. The name-based overloads below take that name until
	 * removeUiObject drops it.
	 */
	public String getChild(String name, Selector selector) throws UiObjectNotFoundException;
	
	public String getFromParent(String name, Selector selector) throws UiObjectNotFoundException;

	/**
	 * Stores the matched object and returns its name for later name-based calls.
	 */
	public String getUiObject(Selector selector) throws UiObjectNotFoundException;

	/**
	 * After this the name is no longer valid for name-based calls.
	 */
	public void removeUiObject(String name);
	
	/**
	 * Lists names currently held by getUiObject, getChild and getFromParent.
	 */
	public String[] getUiObjects();

	public void clearTextField(String name) throws UiObjectNotFoundException;
	
	public String getText(String name) throws UiObjectNotFoundException;

	public boolean setText(String name, String text) throws UiObjectNotFoundException;

	public boolean click(String name) throws UiObjectNotFoundException;

	public boolean click(String name, String pointerCoords) throws UiObjectNotFoundException;

	public boolean clickAndWaitForNewWindow(String name, long timeout) throws UiObjectNotFoundException;

	public boolean longClick(String name) throws UiObjectNotFoundException;

	public boolean longClick(String name, String pointerCoords) throws UiObjectNotFoundException;

	public boolean dragTo(String name, Selector destObj, int steps) throws UiObjectNotFoundException, NotImplementedException;

	public boolean dragTo(String name, int x, int y, int steps) throws UiObjectNotFoundException, NotImplementedException;

	/**
	 * The name-based form of exist.
	 */
	public boolean exist(String name);
	
	public ObjInfo objInfo(String name) throws UiObjectNotFoundException;

    /**
     * percent is part of the pinch; steps works as in drag. May throw NotImplementedException.
     */
    public boolean pinchIn(String name, int percent, int steps) throws UiObjectNotFoundException, NotImplementedException;
	
    public boolean pinchOut(String name, int percent, int steps) throws UiObjectNotFoundException, NotImplementedException;

	public boolean swipe(String name, String direction, int steps) throws UiObjectNotFoundException;

	/**
	 * Unlike the Selector form, this one declares UiObjectNotFoundException, since the name must
	 * still be known.
	 */
	public boolean waitForExists(String name, long timeout) throws UiObjectNotFoundException;
	
    public boolean waitUntilGone(String name, long timeout) throws UiObjectNotFoundException;

    /**
	 * Uses {@code UiObject} to search all current UI components that match {@code selector}.
	 * 
	 * @param selector
	 *            the selector filter (Map)
	 * 
	 * @return {@code List<ObjInfo>}
	 */
	public List<ObjInfo> finds(Selector selector) throws NotImplementedException;

	/**
	 * Displays a toast message.
	 */
	public String toast(String message) throws NotImplementedException;
}
