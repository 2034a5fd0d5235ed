/*
 * Base type for the per-cluster controls of a device application, plus the factory that builds
 * them. createAll scans the application's input cluster ids in PATTERNS order and passes each
 * match to create, which picks the concrete subclass. supports tells whether that scan would find
 * anything. Each item exposes a view factory and a holder, and the holder keeps the listener,
 * dialog opener and data between bind and unbind and reports clicks with the owning item as the
 * source.
 */
package app.cluster;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import app.inventory2.Inventory.Application2;
import app.inventory2.ResultCache;
import de.brileno.smarthome.gutil.OverflowLayout;
import util.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class ControlItem {

	// Cluster ids that have a control item, in the order the items are created
	public final static short[] PATTERNS = new short[] {
			6,
			8,
			768,
			258,
			1280,
			1030,
			1024,
			1026,
			1029,
			513,
			514,
	};

	/**
	 * Returns null for any id without a case. Every id in PATTERNS has a case, so ids taken from
	 * PATTERNS always yield an item. Only some subclasses receive the handler.
	 */
	public static ControlItem create(Handler handler, Application2 application, short clusterId,
	                                 ResultCache controller)
	{
		switch (clusterId) {
			case 6: return new OnOffController(application, controller);
			case 8: return new LevelClusterController(handler, application, controller);
			case 1024: return new IlluminanceControl(application, controller);
			case 1026: return new TemperatureCluster(application, controller);
			case 1029: return new HumidityController(application, controller);
			case 513: return new ThermostatClusterController(handler, application, controller);
			case 1280: return new IasCluster(application, controller);
			case 1030: return new OccupancyController(application, controller);
			case 514: return new FanControl(application, controller);
			case 258: return new WindowCoverCluster(handler, application, controller);
			case 768: return new ColorClusterController(application, controller);
		}
		return null;
	}

	/**
	 * Items follow PATTERNS order, not the map's key order. Input clusters missing from PATTERNS
	 * get no item.
	 */
	public static List<ControlItem> createAll(Handler handler, Application2 application,
	                                          ResultCache controller)
	{
		// Example: input clusters {513, 6, 9} yield the ids [6, 513], and 9 is skipped because
		// PATTERNS does not list it.
		final Set<Short> set = application.inputClusters.keySet();
		final List<Short> clusterIds = new ArrayList<>(set.size());
		for (short item : PATTERNS) {
			if (set.contains(item)) {
				clusterIds.add(Short.valueOf(item));
			}
		}

		final List<ControlItem> items = new ArrayList<>(clusterIds.size());

		for (short id : clusterIds) {
			final ControlItem item = create(handler, application, id, controller);
			if (item != null) items.add(item);
		}

		return items;
	}

	/**
	 * Uses the same scan as createAll, so it is true exactly when createAll would return a
	 * non-empty list.
	 */
	public static boolean supports(Application2 application) {
		final Set<Short> set = application.inputClusters.keySet();
		for (short item : PATTERNS) {
			if (set.contains(item)) return true;
		}
		return false;
	}

	///////////////////////////////////////////////////////////////////////////

	public final Application2 device;
	public final ResultCache controller;

	public ControlItem(Application2 application, ResultCache controller) {
		this.device     = application;
		this.controller = controller;
	}

	public abstract short getType();

	public abstract int getLayoutId();

	public abstract ControlViewFactory getViewFactory();

	public abstract ControlHolder getHolderFactory();

	/**
	 * Whether this item supports previews.
	 *
	 * @return {@code true} if previews are supported, {@code false} otherwise
	 */
	public boolean supportsPreview() {
		return false;
	}

	public boolean isChecked() {
		return false;
	}

	public void onRecycle() {}

	/**
	 * The base version calls Preconditions.fail(), so only subclasses that override this may be
	 * given a listener.
	 */
	public void setChangeListener(ChangeListener l) {
		Preconditions.fail();
	}

	///////////////////////////////////////////////////////////////////////////
	// Inner classes
	///////////////////////////////////////////////////////////////////////////

	public interface ChangeListener {

		void onChange(Application2 device, ControlItem source, boolean activate);
	}

	public interface ClickListener {

		void onClick(Application2 device, ControlItem source);
	}

	public interface DialogOpener {
		void openDialog(DialogFragment dialogFragment, Object payload);
	}

	/**
	 * Creates the views of a {@link ControlItem} and binds its data to them.
	 */
	public static abstract class ControlViewFactory {

		public abstract View createView(DialogOpener dialogOpener, LayoutInflater inflater,
										ViewGroup container, ViewState viewState,
										boolean isSelected);

		/**
		 * View state passed to {@link #createView(DialogOpener, LayoutInflater, ViewGroup,
		 * ViewState, boolean) createView()}.
		 */
		public static class ViewState {
			public boolean selected;
		}

		/**
		 * Binds the data of a {@code ControlItem} instance to the specified view.
		 *
		 * @param view A view created by this {@code ControlViewFactory}
		 */
		public abstract void bindView(View view);
	}

	/**
	 * This is an inner, non-static class, so each holder belongs to one ControlItem instance,
	 * which fire reports as the source along with its device.
	 */
	public abstract class ControlHolder {

		public boolean active;
		public ClickListener listener;
		public DialogOpener opener;
		public Object data;
		public Object extra;

		/**
		 * Marks the holder active and replaces all four stored references, including extra.
		 */
		public void bind(DialogOpener opener, Object data, Object extra, ClickListener l,
		                 boolean isSelected)
		{
			active = true;
			this.opener = opener;
			this.listener = l;
			this.data = data;
			this.extra = extra;
		}

		/**
		 * Clears the listener, opener and data, so an unbound holder fires nothing and holds no
		 * references to them. Extra keeps its value until the next bind overwrites it.
		 */
		public void unbind(Object view) {
			active = false;
			listener = null;
			opener   = null;
			data     = null;
		}

		/**
		 * Does nothing after unbind, because unbind sets the listener to null.
		 */
		public void fire() {
			if (listener != null) {
				listener.onClick(device, ControlItem.this);
			}
		}

		public DialogOpener getOpener() {
			return opener;
		}

		public Object getData() {
			return data;
		}

		public boolean isActive() {
			return active;
		}

		public abstract Object createView(LayoutInflater inflater, OverflowLayout container,
		                                  ViewGroup entryContainer);

		public abstract Object createData();

	}
}
