/*
 * Shows a fan state icon for a device and, on tap, writes the next fan mode back to it. The
 * constructor reads a stored mode from attribute 1 of input cluster 514 and subscribes
 * statusListener to the result cache. Each cache result updates powerOn and fanSpeed and calls
 * refreshControls, which redraws the icons held by both factories. A tap goes through
 * clickListener to sendFanMode, which maps the current speed and stored mode to a new value and
 * sends it with the main dispatcher. onRecycle drops the cache subscription.
 */
package app.cluster;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.slv.smarthome.R;

import app.connection.RequestProcessor;
import app.connection.RequestProcessor.RequestStatus;
import app.device2.ServiceLocator;
import app.inventory2.Inventory.Application2;
import app.inventory2.Inventory.Cluster;
import app.inventory2.ResultCache;
import app.inventory2.ResultCache.CacheKey;
import app.inventory2.ResultCache.ResultListener;
import color.Frame;
import datatypes.DataType;
import datatypes.Enum8;
import de.brileno.smarthome.gutil.OverflowLayout;
import net.renvatec.ByteValue;
import net.renvatec.SaveRequest;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FanControl extends ControlItem
{
	private final FanOverflowFactory overflowFactory = new FanOverflowFactory();
	private final FanViewFactory viewFactory = new FanViewFactory();

	/**
	 * Set only when the cluster attribute had type id 48; while false, computeFanMode returns -1
	 * and taps send nothing.
	 */
	private boolean hasStatus;
	private byte fanMode;
	/**
	 * True while the last cache result was an Enum8 (type id 48); fanSpeed keeps its previous
	 * value when this turns false.
	 */
	private boolean powerOn;
	private byte fanSpeed;

	private final RequestProcessor controller2;

	public FanControl(Application2 device, ResultCache controller)
	{
		super(device, controller);
		
		// The stored mode is read once here and never refreshed, so later changes to that
		// attribute are not seen by computeFanMode.
		Cluster c = device.inputClusters.get((short) 514);
		if (c != null)
		{
			DataType f = c.getAttribute((short) 1);
			if (f != null && f.getTypeId() == 48)
			{
				hasStatus = true;
				fanMode = ((Enum8) f).getValue();
			}
		}
		
		// Registers for later results and then asks the cache for what it already holds, so the
		// fields can be filled before any new result arrives.
		CacheKey ckey = createState();
		controller.addListener(ckey, statusListener);
		controller.deliverCached(ckey, statusListener);
		
		controller2 = ServiceLocator.getMainDispatcher();
	}
	
	/**
	 * Unregisters the status listener from the cache.
	 */
	public void onRecycle()
	{
		super.onRecycle();
		// Builds a new key with the same device, cluster 514 and attribute 0 as the one the
		// constructor registered under.
		controller.removeListener(createState(), statusListener);
	}
	
	private CacheKey createState()
	{
		return new CacheKey(device, (short) 514, (short) 0);
	}

	public short getType()
	{
		return 514;
	}

	public int getLayoutId()
	{
		return R.string.cluster_fan;
	}

	public FanViewFactory getViewFactory()
	{
		return viewFactory;
	}
	public FanOverflowFactory getHolderFactory()
	{
		return overflowFactory;
	}
	
	// Fan mode to request next, derived from the current speed and the mode read from the cluster.
	private static byte computeFanMode(byte powerSpeed, byte fanMode)
	{
		// Each stored mode allows a fixed cycle of speeds; mode 2, for example, steps 0→1→2→3→5→1,
		// so speed 3 yields 5. A speed not listed for the mode, or a mode outside 0 to 4, yields
		// 0.
		switch (fanMode) {
			case 1:
				switch (powerSpeed) {
					case 0: return 1;
					case 1: return 3;
				}
				return 0;
			case 2:
				switch (powerSpeed) {
					case 0: return 1;
					case 1: return 2;
					case 2: return 3;
					case 3: return 5;
					case 5: return 1;
				}
				return 0;
			case 3:
				switch (powerSpeed) {
					case 0: return 1;
					case 1: return 3;
					case 3: return 5;
				}
				return 0;
			case 0:
				switch (powerSpeed) {
					case 0: return 1;
					case 1: return 2;
					case 2: return 3;
				}
				return 0;
			case 4:
				// Mode 4 toggles between 4 and 5: speed 5 gives 4, any other speed gives 5.
				if (powerSpeed == 5)
					return 4;
				return 5;
		}
		return 0;
	}
	
	private byte computeFanMode()
	{
		if (!hasStatus) {
			return -1;
		}
		
		// With the power off the speed counts as 0, so modes 0 to 3 request 1 and mode 4 requests
		// 5.
		byte powerSpeed = 0;
		if (powerOn) {
			powerSpeed = fanSpeed;
		}
		return computeFanMode(powerSpeed, fanMode);
	}
	
	private void sendFanMode()
	{
		byte menuFanMode = computeFanMode();
		if(menuFanMode == -1) {
			// We do not know current state - ignore the actuation.
			return;
		}
		
		List<Frame> attrNoties = new ArrayList<>(1);
		byte[] value = (new Enum8(menuFanMode)).toBytes();
		// One frame for attribute 0, typed 48, carrying the Enum8 bytes of the new mode.
		Frame attr = new Frame((short) 0, (byte) 48, value);
		attrNoties.add(attr);
		
    SaveRequest save2 = new SaveRequest(
    		device.device.id, device.endpoint, (short) 514, attrNoties);
		// No cookie is passed and the callback ignores the reply; the icons change only when
		// statusListener receives a new cache result.
		controller2.sendTyped(save2, null, ByteValue.PARSER, 
				stateCallback);
	}
	
	private final RequestProcessor.CompletionCallback<ByteValue> stateCallback = 
	  new RequestProcessor.CompletionCallback<ByteValue>()
  {
		
		@Override
		public void onComplete(RequestStatus status, int requestNumber, Object cookie,
		    ByteValue res)
		{
		}
  };
  
	private void setDefaultIcon(ImageView img)
	{
		img.setImageResource(R.drawable.ic_thermostat_fan);
	}

	private void updateIcon(ImageView img)
	{
		ColorBackgrounds bkg = ServiceLocator.getColorBackgrounds();	

		// find icon
		if (powerOn) {
			// Speeds 0 and 5 get a transparent background; any other speed gets the "on"
			// background.
			if (fanSpeed != 0 && fanSpeed != 5) {
				img.setBackgroundDrawable(ServiceLocator.getColorBackgrounds()
						.createOnDrawable());
			} else {
				img.setBackgroundDrawable(bkg.createTransparentDrawable());
			}
			// Speeds 0 and 4 show the plain fan icon, 1 to 3 the low, medium and high icons, and
			// any other value the auto icon.
			switch (fanSpeed) {
				case 0:
					img.setImageResource(R.drawable.ic_thermostat_fan);
					break;
				case 1:
					img.setImageResource(R.drawable.ic_thermostat_fan_l);
					break;
				case 2:
					img.setImageResource(R.drawable.ic_thermostat_fan_m);
					break;
				case 3:
					img.setImageResource(R.drawable.ic_thermostat_fan_h);
					break;
				case 4:
					img.setImageResource(R.drawable.ic_thermostat_fan);
					break;
				default:
					img.setImageResource(R.drawable.ic_thermostat_fan_auto);
			}
		} else {
			// When off, only the background changes; the image keeps whatever was set before, such
			// as the default from setDefaultIcon.
			img.setBackgroundDrawable(bkg.createUnknownDrawable());
		}
		
		// The click listener is attached on every update, whether or not the fan is on, so a tap
		// always reaches sendFanMode.
		img.setOnClickListener(clickListener);
	}

	private void onClickCommand()
	{
		sendFanMode();
	}

	private final View.OnClickListener clickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			onClickCommand();
		}
	};
	
	private void refreshControls()
	{
		overflowFactory.refresh();
		viewFactory.refreshAll();
	}

	private final ResultListener	statusListener	= new ResultListener()
	                                                {
		                                                public void onResult(CacheKey key, DataType f)
		                                                {
			                                                // Any other type, or a null result, is treated as
			                                                // power off rather than as an error.
			                                                if (f != null && f.getTypeId() == 48)
			                                                {
					                                              powerOn = true;
					                                              fanSpeed = ((Enum8) f).getValue();
			                                                }
			                                                else
			                                                {
				                                                powerOn = false;
			                                                }
			                                                
		                                                	refreshControls();
		                                                }
	                                                };

	private class FanOverflowFactory extends ControlHolder
	{

		public Object createView(LayoutInflater factory, OverflowLayout tgt, ViewGroup cont)
		{
			// Inflated without attaching so the view can be added to the overflow layout
			// explicitly on the next line.
			ImageView img = (ImageView) factory.inflate(R.layout.clustercontrol_fan, tgt, false);
			tgt.addView(img);
			setDefaultIcon(img);
			return img;
		}

		public Object createData()
		{
			return null;
		}

		public void bind(DialogOpener opener, Object view, Object data, ClickListener sub,
		    boolean newItem)
		{
			super.bind(opener, view, data, sub, newItem);
			// updateIcon also installs the click listener, which unbind clears again.
			updateIcon((ImageView) view);
		}

		public void refresh()
		{
			fire();
		}

		public void unbind(Object view)
		{
			super.unbind(view);
			ImageView img = (ImageView) view;
			img.setOnClickListener(null);
		}
	}

	private class FanViewFactory extends ControlViewFactory
	{
		/**
		 * Views created here are kept so refreshAll can redraw them when a cache result arrives.
		 */
		private final List<ImageView>	views	= new LinkedList<ImageView>();

		public View createView(DialogOpener opener, LayoutInflater factory, ViewGroup tgt,
		    ViewState viewState, boolean begin)
		{
			ImageView img = (ImageView) factory
			    .inflate(R.layout.clustercontrol_fan, tgt, false);
			setDefaultIcon(img);
			updateIcon(img);
			views.add(img);
			return img;
		}

		public void bindView(View v)
		{
			ImageView img = (ImageView) v;
			// Removing the view stops refreshAll from updating it, and clearing the listener stops
			// its taps from sending commands.
			views.remove(img);
			img.setOnClickListener(null);
		}
		
		public void refreshAll()
		{
			for(ImageView img: views) {
				updateIcon(img);
			}
		}
	}
}
