/*
 * Displays a device's measured illuminance as a sun icon with a lux label. The constructor
 * subscribes statusListener to the result cache under cluster 1024, attribute 0. A result of type
 * id 33 is read as UInt16 and marks the reading valid, anything else marks it unknown, and then
 * the views held by both factories are redrawn through updateViews. Each inflated layout is
 * wrapped in an IlluminanceViews holder stored as the container's tag, so refreshes can find the
 * icon, label and container again. onRecycle drops the subscription.
 */
package app.cluster;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.slv.smarthome.R;

import app.device2.ServiceLocator;
import app.inventory2.Inventory.Application2;
import app.inventory2.ResultCache;
import app.inventory2.ResultCache.CacheKey;
import app.inventory2.ResultCache.ResultListener;
import datatypes.DataType;
import datatypes.UInt16;
import de.brileno.smarthome.gutil.OverflowLayout;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Shows the measured illuminance of a device.
 */
public class IlluminanceControl extends ControlItem
{
	private final IlluminanceOverflowFactory overflowFactory = new IlluminanceOverflowFactory();
	private final IlluminanceViewFactory viewFactory = new IlluminanceViewFactory();

	/**
	 * powerOn means the last cache result was a UInt16 reading; lux holds that raw value, not lux
	 * units, and is kept unchanged when the reading turns invalid.
	 */
	private boolean powerOn;
	private int lux;

	public IlluminanceControl(Application2 device, ResultCache controller)
	{
		super(device, controller);
		
		// The listener is registered before the cached value is requested, so the fields can be
		// filled before any new result arrives.
		CacheKey ckey = createState();
		controller.addListener(ckey, statusListener);
		controller.deliverCached(ckey, statusListener);
	}
	
	/**
	 * Unregisters the status listener from the cache.
	 */
	public void onRecycle()
	{
		super.onRecycle();
		// Builds the same cluster 1024, attribute 0 key that the constructor registered under.
		controller.removeListener(createState(), statusListener);
	}
	
	private CacheKey createState()
	{
		return new CacheKey(device, (short) 1024, (short) 0);
	}

	public short getType()
	{
		return 1024;
	}

	public int getLayoutId()
	{
		return R.string.cluster_illuminance;
	}

	public IlluminanceViewFactory getViewFactory()
	{
		return viewFactory;
	}
	public IlluminanceOverflowFactory getHolderFactory()
	{
		return overflowFactory;
	}

	private void setSunIcon(IlluminanceViews img)
	{
		IlluminanceViews.getIcon(img).setImageResource(R.drawable.ic_sun);
	}

	private void refreshControls()
	{
		overflowFactory.refresh();
		viewFactory.refreshAll();
	}

	private void updateViews(IlluminanceViews img)
	{
		ColorBackgrounds bkg = ServiceLocator.getColorBackgrounds();
		// The background reflects whether a valid reading exists, independent of the label text.
		IlluminanceViews.getContainer(img).setBackgroundDrawable(bkg.createStateDrawable(powerOn));
		String text = "? lx";
		if (powerOn)
		{
			// The raw value is converted logarithmically: raw 10001 gives 10^1 = "10 lx", raw 1
			// gives "1 lx", and raw 0 gives 10^-0.0001 ≈ 0.9998, which "%.0f" rounds to "1 lx".
			// The exponent is computed in float and then widened.
			double lux_exact = Math.pow(10, (this.lux - 1.0f) / 10000.0f);
			// Locale.ENGLISH keeps the number format fixed regardless of the device locale.
			text = String.format(Locale.ENGLISH, "%.0f lx", lux_exact);
		}
		IlluminanceViews.getText(img).setText(
			text);
	}

	private final ResultListener	statusListener	= new ResultListener()
	                                                {
		                                                public void onResult(CacheKey key, DataType f)
		                                                {
			                                                if (f != null && f.getTypeId() == 33)
			                                                {
					                                              powerOn = true;
					                                              UInt16 value = (UInt16) f;
					                                              lux = value.getValue();
			                                                }
			                                                else
			                                                {
			                                                	powerOn = false;
			                                                }
			                                                
		                                                	refreshControls();
		                                                }
	                                                };

	private class IlluminanceOverflowFactory extends ControlHolder
	{

		public Object createView(LayoutInflater factory, OverflowLayout tgt, ViewGroup cont)
		{
			// The holder, not the container, is returned as the view object, which is why bind
			// casts its view argument to IlluminanceViews.
			ViewGroup container = (ViewGroup) factory.inflate(R.layout.clustercontrol_illuminance, tgt, false);
			
			ImageView img = (ImageView) container.findViewById(R.id.icon); 
			TextView text = (TextView) container.findViewById(R.id.illuminance);
			IlluminanceViews data = new IlluminanceViews(container, img, text);
			setSunIcon(data);
			container.setTag( data );
			tgt.addView(container);
			TextWidthUtil.fitWidthToText(text);
			return data;
		}

		public Object createData()
		{
			return null;
		}

		public void bind(DialogOpener opener, Object view, Object data, ClickListener sub,
		    boolean newItem)
		{
			super.bind(opener, view, data, sub, newItem);
			updateViews((IlluminanceViews) view);
		}

		public void refresh()
		{
			fire();
		}
	}
    
  private class IlluminanceViewFactory extends ControlViewFactory
  {
		/**
		 * Containers are kept so refreshAll can reach their holders through the tag set in
		 * createView.
		 */
		private final List<ViewGroup>	groups	= new LinkedList<ViewGroup>();

		public View createView(DialogOpener opener, LayoutInflater factory, ViewGroup tgt,
		    ViewState viewState, boolean begin)
		{
			ViewGroup container = (ViewGroup) factory
			    .inflate(R.layout.clustercontrol_illuminance, tgt, false);
			
			ImageView img = (ImageView) container.findViewById(R.id.icon); 
			TextView text = (TextView) container.findViewById(R.id.illuminance);
			IlluminanceViews data = new IlluminanceViews(container, img, text);
			setSunIcon(data);
			updateViews(data);
			
			container.setTag(data);
			// Called after the holder is built and the initial text is set.
			TextWidthUtil.fitWidthToText(text);

			groups.add(container);
			return container;
		}

		public void bindView(View v)
		{
			// A removed container is no longer updated by refreshAll.
			groups.remove(v);
		}
		
		public void refreshAll()
		{
			for(ViewGroup img: groups) {
				// Relies on createView having stored the holder as the tag of every container in
				// the list.
				IlluminanceViews views = (IlluminanceViews) img.getTag();
				updateViews(views);
			}
		}
	}
  
  /**
   * Holds the three views of one inflated layout so they are looked up by id only once; its
   * accessors are static and take the holder as an argument.
   */
  private static class IlluminanceViews {
  	private final ViewGroup container;
  	private final ImageView icon;
  	private final TextView text;
  	
  	public IlluminanceViews(ViewGroup container, ImageView icon, TextView text) {
  		this.container = container;
  		this.icon = icon;
  		this.text = text;
  	}
  	
  	public static ViewGroup getContainer(IlluminanceViews data) {
  		return data.container;
  	}
  	public static TextView getText(IlluminanceViews data) {
  		return data.text;
  	}
  	public static ImageView getIcon(IlluminanceViews data) {
  		return data.icon;
  	}
  }
}
