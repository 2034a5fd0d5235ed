/*
 * Drives a thermostat control tile. It listens to cached reports for five attributes of cluster
 * 0x0201 and keeps each one as a value plus a validity flag. Whenever any of them changes, it
 * rebinds every view it tracks. Two factories build the same set of views (temperature readout,
 * mode button, occupancy button, separator and a two-thumb range slider), and both hand off to
 * bindHolder, which works out the slider ranges from cluster attributes and the cached state. User
 * input goes back out as writes: the mode dialog sends one mode byte, and each slider change sends
 * both setpoints through the shared request processor and writeCallback.
 */
package app.cluster

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.Drawable
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.connection.RequestProcessor
import app.device2.ServiceLocator
import app.util.MathUtils
import color.Frame
import com.slv.smarthome.R
import androidx.appcompat.content.res.AppCompatResources
import datatypes.Bitmap8
import datatypes.DataType
import datatypes.Enum8
import datatypes.Int16
import datatypes.Int8
import de.brileno.rangeslider.RangeSlider
import de.brileno.smarthome.gutil.OverflowLayout
import de.brileno.smarthome.widgets.ToggleButton
import androidx.appcompat.app.AlertDialog
import net.renvatec.ByteValue
import net.renvatec.SaveRequest
import app.inventory2.Inventory
import app.inventory2.ResultCache
import java.util.LinkedList
import java.util.Locale
import kotlin.math.roundToInt

/**
 * app supplies the device used for the model flags and cache keys, and the input cluster read in
 * bindHolder. resultCache goes to ControlItem.
 */
class ThermostatClusterController(
    handler: Handler,
    app: Inventory.Application2,
    resultCache: ResultCache
) : ControlItem(app, resultCache) {

    /**
     * Both factories are inner classes, so they reach bindHolder and the state fields directly.
     * notifyChanged drives both of them.
     */
    private val viewHolderFactory = ThermostatViewHolderFactory()
    private val layoutFactory = ThermostatLayoutFactory()

    /**
     * Both writeSystemMode and writeSetpoints send through this one processor, and their replies
     * arrive in writeCallback.
     */
    private val requestProcessor: RequestProcessor = ServiceLocator.getMainDispatcher()
    /**
     * Read synchronously by readAttrOrDefault, bindHolder and buildModeItems for ranges, dead band
     * and mode settings. It is not refreshed by the listeners.
     */
    private val cluster = app.getInputCluster(CLUSTER)
    /**
     * The two model flags share the manufacturer check and differ only in the model string, so at
     * most one of them is true. buildModeItems uses them to trim its list.
     */
    private val isH1Model: Boolean = app.device.manufacturer.toInt() == 4338 && app.device.model == "H1"
    private val isH10Model: Boolean = app.device.manufacturer.toInt() == 4338 && app.device.model == "H10"

    /**
     * Last reported setpoints in the slider's units. Each is read only while its matching enabled
     * flag is true.
     */
    private var lowerSetpoint: Short = 0
    private var upperSetpoint: Short = 0

    private var lowerThumbEnabled: Boolean = false
    private var upperEnabled: Boolean = false
    /**
     * One flag for the whole controller, not per view. toggleExpanded flips it, and every later
     * bindHolder applies it to that holder's slider and separator.
     */
    private var expanded: Boolean = false

    /**
     * Each valid flag guards its value. A clear leaves the old value in place, and every reader
     * checks the flag first.
     */
    private var temperatureValid: Boolean = false
    private var temperature: Short = 0

    private var systemModeValid: Boolean = false
    private var systemMode: Byte = 0

    private var occupancyValid: Boolean = false
    private var occupancy: Byte = 0

    /**
     * Kept in fields so that onRecycle can remove the very instances that init added.
     */
    private val temperatureListener = ResultCache.ResultListener { key, value ->
        handleTemperatureReport(key, value)
    }
    private val systemModeListener =
        ResultCache.ResultListener { key, value -> handleSystemModeReport(key, value) }
    private val upperSetpointListener =
        ResultCache.ResultListener { key, value -> handleUpperSetpointReport(key, value) }
    private val lowerSetpointListener =
        ResultCache.ResultListener { key, value -> handleLowerSetpointReport(key, value) }
    private val occupancyListener =
        ResultCache.ResultListener { key, value -> handleOccupancyReport(key, value) }

    /**
     * Created once and reused on every bind. unbind detaches them by setting null.
     */
    private val modeClickListener = View.OnClickListener { onModeClick(it) }
    private val cycleClickListener = View.OnClickListener { onCycleClick(it) }

    /**
     * Shared by both write paths. Only status, request and response are passed on, and the second
     * callback argument is dropped.
     */
    private val writeCallback = RequestProcessor.CompletionCallback<ByteValue> { status, _, request, response ->
        onWriteResponse(status, request, response)
    }

    init {
        // Subscribe to the attributes shown by this control and fetch their current values
        val temperatureKey = createTemperatureAttr()
        // Each key is added and then given its cached value. onRecycle rebuilds the keys with the
        // same create functions to remove the listeners, so any change to a key function must keep
        // both sides matching.
        controller.addListener(temperatureKey, temperatureListener)
        controller.deliverCached(temperatureKey, temperatureListener)
        val systemModeKey = createSystemModeAttr()
        controller.addListener(systemModeKey, systemModeListener)
        controller.deliverCached(systemModeKey, systemModeListener)
        val coolSetpointKey = createCoolSetpointAttr()
        controller.addListener(coolSetpointKey, upperSetpointListener)
        controller.deliverCached(coolSetpointKey, upperSetpointListener)
        val heatSetpointKey = createHeatSetpointAttr()
        controller.addListener(heatSetpointKey, lowerSetpointListener)
        controller.deliverCached(heatSetpointKey, lowerSetpointListener)
        val occupancyKey = createOccupancyAttr()
        controller.addListener(occupancyKey, occupancyListener)
        controller.deliverCached(occupancyKey, occupancyListener)
    }

    private fun handleUpperSetpointReport(key: ResultCache.CacheKey?, value: DataType?) {
        // The Int16 cast happens only after the type id is checked to be 41. A null or differently
        // typed value hides the upper thumb instead of failing the cast.
        if (value != null && (value.getTypeId().toInt() == 41)) {
            setUpperSetpoint((value as Int16).value)
        } else {
            clearUpperEnabled()
        }
    }

    /**
     * Same rule as the upper setpoint. Only type id 41 is cast to Int16, and anything else hides
     * the lower thumb.
     */
    private fun handleLowerSetpointReport(key: ResultCache.CacheKey?, value: DataType?) {
        if (value != null && (value.getTypeId().toInt() == 41)) {
            setLowerSetpoint((value as Int16).value)
        } else {
            clearLowerEnabled()
        }
    }

    /**
     * Only type id 24 is cast to Bitmap8. Otherwise the occupancy button shows a transparent image
     * and its invalid-state background.
     */
    private fun handleOccupancyReport(key: ResultCache.CacheKey?, value: DataType?) {
        if (value != null && (value.getTypeId().toInt() == 24)) {
            setOccupancy((value as Bitmap8).value)
        } else {
            clearOccupancy()
        }
    }

    /**
     * Only type id 48 is cast to Enum8. Clearing also shrinks the mode dialog to Off alone,
     * because buildModeItems checks systemModeValid.
     */
    private fun handleSystemModeReport(key: ResultCache.CacheKey?, value: DataType?) {
        if (value != null && (value.getTypeId().toInt() == 48)) {
            setSystemMode((value as Enum8).value)
        } else {
            clearSystemMode()
        }
    }

    /**
     * Only type id 41 is cast to Int16. Clearing makes bindHolder show "?°C".
     */
    private fun handleTemperatureReport(key: ResultCache.CacheKey?, value: DataType?) {
        if (value != null && (value.getTypeId().toInt() == 41)) {
            setTemperature((value as Int16).value)
        } else {
            clearTemperature()
        }
    }

    /**
     * The holder comes from the view tag set in createView. The mode list is rebuilt on every tap,
     * so it reflects the current mode settings attribute and system mode validity.
     */
    private fun onModeClick(view: View) {
        val holder = view.getTag() as ViewHolder
        val modes = buildModeItems()
        val adapter: ArrayAdapter<ThermostatMode> = object : ArrayAdapter<ThermostatMode>(
            holder.mCycleButton.getContext(),
            android.R.layout.select_dialog_item,
            android.R.id.text1,
            modes
        ) {
            // Puts each mode's icon, scaled to a quarter of its intrinsic size, to the left of the
            // label that ArrayAdapter takes from ThermostatMode.toString.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = super.getView(position, convertView, parent)
                val tv = v.findViewById<View>(android.R.id.text1) as TextView
                val icon: Drawable = AppCompatResources.getDrawable(
                    holder.mCycleButton.getContext(),
                    modes[position].iconRes
                )!!
                icon.setBounds(0, 0, (icon.getIntrinsicWidth() * 0.25).toInt(), (icon.getIntrinsicHeight() * 0.25).toInt())
                tv.setCompoundDrawables(icon, null, null, null)
                // Converts 5 dp to pixels. At density 2 that is 5*2+0.5 = 10.5, which roundToInt
                // makes 11 px.
                tv.setCompoundDrawablePadding(
                    (5 * ServiceLocator.resources.getDisplayMetrics().density + 0.5f).roundToInt()
                )
                return v
            }
        }

        // The chosen index maps back into the same modes list the adapter shows, so both must come
        // from one buildModeItems call.
        AlertDialog.Builder(holder.mCycleButton.getContext())
            .setTitle(R.string.thermostat_mode_dialog_title)
            .setAdapter(adapter) { di, which -> onModeSelected(modes, di, which) }
            .show()
    }

    /**
     * Only sends the write. The button's icon changes only when the system mode listener later
     * reports the new value.
     */
    private fun onModeSelected(items: List<ThermostatMode>, dialog: DialogInterface, which: Int) {
        writeSystemMode(items[which].mode)
    }

    /**
     * Tapping the temperature area shows or hides the slider and separator. bindHolder makes it
     * clickable only when at least one setpoint is known.
     */
    private fun onCycleClick(view: View) {
        val holder = view.getTag() as ViewHolder
        toggleExpanded(holder)
    }

    private fun onWriteResponse(status: RequestProcessor.RequestStatus?, request: Any?, response: ByteValue?) {
        // Success needs both a Success status and a zero status byte in the reply. A Success
        // status without a response counts as a failure.
        val isSuccess = status == RequestProcessor.RequestStatus.Success && response != null && response.value.toInt() == 0
        onWriteResult(request, isSuccess, response)
    }

    private fun onWriteResult(request: Any?, success: Boolean, response: ByteValue?) {
    }

    override fun getViewFactory(): ControlViewFactory = layoutFactory

    override fun getHolderFactory(): ControlHolder = viewHolderFactory

    /**
     * Returns the same id as CLUSTER.
     */
    override fun getType(): Short = 0x0201

    override fun getLayoutId(): Int = R.string.cluster_thermostat

    /**
     * The key functions differ only in attribute id: 0 temperature, 2 occupancy, 17 and 18
     * setpoints, 28 system mode. All are tied to this device and CLUSTER.
     */
    private fun createOccupancyAttr(): ResultCache.CacheKey {
        return ResultCache.CacheKey(
            device,
            CLUSTER,
            2
        )
    }

    private fun createSystemModeAttr(): ResultCache.CacheKey {
        return ResultCache.CacheKey(
            device,
            CLUSTER,
            28
        )
    }

    private fun createTemperatureAttr(): ResultCache.CacheKey {
        return ResultCache.CacheKey(
            device,
            CLUSTER,
            0
        )
    }

    /**
     * Tries primaryAttr, and falls back to fallbackAttr only when primaryAttr is absent. The
     * result is used only if it is Int16 (type id 41). For example, if attribute 21 is missing and
     * 3 holds Int16 500, the result is 500; if neither exists, it is 700. A present but non-Int16
     * primary skips the fallback and yields the default.
     */
    private fun readAttrOrDefault(defaultValue: Int, primaryAttr: Short, fallbackAttr: Short): Short {
        var attr = cluster.getAttribute(primaryAttr)
        if (attr == null) {
            attr = cluster.getAttribute(fallbackAttr)
        }
        return if (attr != null && (attr.getTypeId().toInt() == 41)) {
            (attr as Int16).value
        } else {
            defaultValue.toShort()
        }
    }

    /**
     * Off is always first. If attribute 27 is missing or not Enum8, or the system mode has not
     * been reported, the dialog offers only Off.
     */
    private fun buildModeItems(): MutableList<ThermostatMode> {
        val items: MutableList<ThermostatMode> = ArrayList()
        items.add(createModeItem(0))

        val modeSettingsAttr: DataType? = cluster.getAttribute(27)
        if (modeSettingsAttr != null && (modeSettingsAttr.getTypeId().toInt() == 48)) {
            val modeSettings: Byte = (modeSettingsAttr as Enum8).value
            if (!systemModeValid) {
                return items
            }

            // Settings 0 or 1 add auto, cool, pre-cooling and fan only. 2 or 3 add auto and heat,
            // plus emergency heat on H10, plus emergency heat and fan only on other non-H1 models.
            // 4 or 5 add all six. Any other value leaves only Off.
            when (modeSettings) {
                0x00.toByte(), 0x01.toByte() -> {
                    items.add(createModeItem(1))
                    items.add(createModeItem(3))
                    items.add(createModeItem(6))
                    items.add(createModeItem(7))
                }
                0x02.toByte(), 0x03.toByte() -> {
                    items.add(createModeItem(1))
                    items.add(createModeItem(4))
                    // For example, an H1 with settings 2 offers Off, auto and heat.
                    if (isH10Model) {
                        items.add(createModeItem(5))
                    } else if (!isH1Model) {
                        items.add(createModeItem(5))
                        items.add(createModeItem(7))
                    }
                }
                0x04.toByte(), 0x05.toByte() -> {
                    items.add(createModeItem(1))
                    items.add(createModeItem(3))
                    items.add(createModeItem(4))
                    items.add(createModeItem(5))
                    items.add(createModeItem(6))
                    items.add(createModeItem(7))
                }
            }
        }
        return items
    }

    /**
     * Removes every listener added in init, building the keys with the same functions.
     */
    override fun onRecycle() {
        super.onRecycle()
        controller.removeListener(createTemperatureAttr(), temperatureListener)
        controller.removeListener(createSystemModeAttr(), systemModeListener)
        controller.removeListener(createCoolSetpointAttr(), upperSetpointListener)
        controller.removeListener(createHeatSetpointAttr(), lowerSetpointListener)
        controller.removeListener(createOccupancyAttr(), occupancyListener)
    }

    /**
     * Sets up one holder's static parts once per created view. The ranges and values set here are
     * placeholders that the next bindHolder replaces.
     */
    private fun initSliderRanges(holder: ViewHolder) {
        val context: Context = holder.mSlider.getContext()
        holder.mIcon.setImageResource(R.drawable.ic_temperature)
        holder.mCycleButton.setAutoToggle(false)
        holder.mOccupancyIcon.setAutoToggle(false)

        holder.mSlider.setSliderBackgroundDrawable(
            AppCompatResources.getDrawable(context, R.drawable.thermostat_slider_background)
        )

        // The lower thumb is drawn red and the upper blue. Both use the thumb diameter converted
        // from px to dp and the thumb text size in px.
        val lowerFormatter = TemperatureFormatter(
            MathUtils.pxToDp(context.getResources().getDimension(R.dimen.cc_temp_thumb_diameter).toInt()),
            Color.RED,
            context.getResources().getDimension(R.dimen.cc_temp_thumb_text_size).toInt()
        )
        val upperFormatter = TemperatureFormatter(
            MathUtils.pxToDp(context.getResources().getDimension(R.dimen.cc_temp_thumb_diameter).toInt()),
            Color.BLUE,
            context.getResources().getDimension(R.dimen.cc_temp_thumb_text_size).toInt()
        )

        // ColorMatrix.setScale multiplies red, green, blue and alpha. The first matrix keeps only
        // red and alpha, and the second keeps only blue and alpha. The middle segment gets no
        // filter.
        val enabledTrackMatrix = ColorMatrix()
        enabledTrackMatrix.setScale(1f, 0f, 0f, 1f)
        val disabledTrackMatrix = ColorMatrix()
        disabledTrackMatrix.setScale(0f, 0f, 1f, 1f)

        holder.mSlider.setSegmentFilters(
            ColorMatrixColorFilter(enabledTrackMatrix),
            null,
            ColorMatrixColorFilter(disabledTrackMatrix)
        )

        holder.mSlider.setLowerMinimumValue(100)
        holder.mSlider.setLowerMaximumValue(300)
        holder.mSlider.setUpperMinimumValue(180)
        holder.mSlider.setUpperMaximumValue(400)
        holder.mSlider.setMinimumDeadBand(0)
        holder.mSlider.setLowerThumbDrawable(lowerFormatter)
        holder.mSlider.setUpperThumbDrawable(upperFormatter)
        holder.mSlider.setLowerValue(150)
        holder.mSlider.setUpperValue(250)
    }

    /**
     * Each setter or clear updates one flag and value pair and then calls notifyChanged, so every
     * report leads to a full rebind.
     */
    private fun clearUpperEnabled() {
        upperEnabled = false
        notifyChanged()
    }

    private fun setUpperSetpoint(value: Short) {
        upperEnabled = true
        upperSetpoint = value
        notifyChanged()
    }

    private fun clearLowerEnabled() {
        lowerThumbEnabled = false
        notifyChanged()
    }

    private fun setLowerSetpoint(value: Short) {
        lowerThumbEnabled = true
        lowerSetpoint = value
        notifyChanged()
    }

    private fun clearTemperature() {
        temperatureValid = false
        notifyChanged()
    }

    private fun setTemperature(value: Short) {
        temperatureValid = true
        temperature = value
        notifyChanged()
    }

    private fun clearOccupancy() {
        occupancyValid = false
        notifyChanged()
    }

    private fun setOccupancy(value: Byte) {
        occupancyValid = true
        occupancy = value
        notifyChanged()
    }

    private fun clearSystemMode() {
        systemModeValid = false
        notifyChanged()
    }

    private fun setSystemMode(value: Byte) {
        systemModeValid = true
        systemMode = value
        notifyChanged()
    }

    /**
     * Flips the shared flag but applies it only to this holder. Other views follow it on their
     * next bind.
     */
    private fun toggleExpanded(holder: ViewHolder) {
        expanded = !expanded
        holder.mSlider.setVisibility(if (expanded) View.VISIBLE else View.GONE)
        holder.mSeparator.setVisibility(if (expanded) View.VISIBLE else View.GONE)
    }

    /**
     * Every range change leads straight to a write, with no debounce here.
     */
    private fun onRangeSelected(lower: Int, upper: Int) {
        writeSetpoints(lower, upper)
    }

    /**
     * Fires the holder factory's listeners, then rebinds every view still tracked by the layout
     * factory.
     */
    private fun notifyChanged() {
        viewHolderFactory.refreshListeners()
        layoutFactory.refreshAll()
    }

    /**
     * One frame for attribute 28 with type id 48, matching the Enum8 the system mode listener
     * accepts. The payload is the single mode byte.
     */
    private fun writeSystemMode(mode: Byte) {
        val frames: MutableList<Frame> = ArrayList(1)
        frames.add(Frame(28, 48, byteArrayOf(mode)))

        val request = SaveRequest(
            cluster.application.device.id,
            cluster.application.endpoint,
            CLUSTER,
            frames
        )
        requestProcessor.sendTyped(request, null, ByteValue.PARSER, writeCallback)
    }

    /**
     * The defaults apply when the cluster lacks both the primary and fallback attribute. Ranges
     * are recomputed from the cluster on every bind.
     */
    private fun bindHolder(holder: ViewHolder) {
        var lowerMin: Short = readAttrOrDefault(700, 21, 3)
        var lowerMax: Short = readAttrOrDefault(3000, 22, 4)
        var upperMin: Short = readAttrOrDefault(1600, 23, 5)
        var upperMax: Short = readAttrOrDefault(3200, 24, 6)

        // An Int8 (type id 40) dead band is scaled by 10. A stored 2 becomes 20, and a missing or
        // differently typed value gives 0.
        val deadBandAttr: DataType? = cluster.getAttribute(25)
        val deadBand: Short = if (deadBandAttr != null && (deadBandAttr.getTypeId().toInt() == 40)) {
            (((deadBandAttr as Int8).value * 10)).toShort()
        } else {
            0
        }

        // Keep the lower and upper ranges apart by the minimum dead band when both thumbs are shown
        if (lowerThumbEnabled && upperEnabled) {
            // With the defaults and a dead band of 20, lowerMax + 20 = 3020 is not above 3200, and
            // 1600 - 20 is not below 700, so no range changes.
            if (lowerMax + deadBand > upperMax) {
                lowerMax = (upperMax - deadBand).toShort()
            }
            if (upperMin - deadBand < lowerMin) {
                upperMin = (lowerMin + deadBand).toShort()
            }
            // With a zero dead band and the defaults, upperMax drops to lowerMax (3000) and
            // lowerMin rises to upperMin (1600), so both thumbs share 1600..3000.
            if (deadBand.toInt() == 0) {
                if (upperMax > lowerMax) {
                    upperMax = lowerMax
                }
                if (lowerMin < upperMin) {
                    lowerMin = upperMin
                }
            }
        }

        // createStateDrawable takes each value's valid flag, so the background shows which
        // readings are known.
        val loader = ServiceLocator.getColorBackgrounds()
        holder.mCycleButton.setImageResource(
            if (systemModeValid) modeIcon(systemMode) else android.R.color.transparent
        )
        holder.mCycleButton.setBackground(loader.createStateDrawable(systemModeValid))
        holder.mCycleButton.setOnClickListener(modeClickListener)
        holder.mvgTemperature.setOnClickListener(cycleClickListener)
        holder.mvgTemperature.setClickable(upperEnabled || lowerThumbEnabled)
        holder.mvgTemperature.setBackground(loader.createStateDrawable(temperatureValid))

        // Temperature is divided by 100 for display: 2150 shows "21.5°C" and -50 shows "-0.5°C".
        // Locale.ENGLISH keeps the decimal point a dot.
        val text: String = if (temperatureValid) {
            String.format(Locale.ENGLISH, "%.1f°C", temperature / 100.0f)
        } else {
            "?°C"
        }
        holder.mTemperature.setText(text)
        // Set on every bind and cleared in unbind, so a recycled slider does not write setpoints
        // for a stale binding.
        holder.mSlider.setChangeListener({ slider, lower, upper -> onRangeChanged(slider, lower, upper) })
        holder.mOccupancyIcon.setImageResource(
            if (occupancyValid) occupancyIcon(occupancy) else android.R.color.transparent
        )
        holder.mOccupancyIcon.setBackground(loader.createStateDrawable(occupancyValid))

        // The dead band and all four limits are set before the thumb values, in the same order as
        // initSliderRanges.
        holder.mSlider.setMinimumDeadBand(deadBand.toInt())
        holder.mSlider.setLowerMinimumValue(lowerMin.toInt())
        holder.mSlider.setLowerMaximumValue(lowerMax.toInt())
        holder.mSlider.setUpperMinimumValue(upperMin.toInt())
        holder.mSlider.setUpperMaximumValue(upperMax.toInt())
        // A hidden thumb keeps whatever value it last had. Only a known setpoint is pushed into
        // the slider.
        holder.mSlider.setLowerThumbVisibility(lowerThumbEnabled)
        if (lowerThumbEnabled) {
            holder.mSlider.setLowerValue(lowerSetpoint.toInt())
        }
        holder.mSlider.setUpperThumbVisibility(upperEnabled)
        if (upperEnabled) {
            holder.mSlider.setUpperValue(upperSetpoint.toInt())
        }
        holder.mSlider.setVisibility(if (expanded) View.VISIBLE else View.GONE)
        holder.mSeparator.setVisibility(if (expanded) View.VISIBLE else View.GONE)
    }

    /**
     * The slider argument is ignored. Both thumb values are passed on.
     */
    private fun onRangeChanged(slider: RangeSlider?, lower: Int, upper: Int) {
        onRangeSelected(lower, upper)
    }

    /**
     * Sends both setpoints in one request: attribute 18 gets the lower thumb and 17 the upper,
     * both as Int16 with type id 41. They match the keys used by the lower and upper listeners.
     */
    private fun writeSetpoints(lower: Int, upper: Int) {
        val frames: MutableList<Frame> = ArrayList(2)
        frames.add(Frame(18, 41, Int16(lower.toShort()).toBytes()))
        frames.add(Frame(17, 41, Int16(upper.toShort()).toBytes()))

        val request = SaveRequest(
            cluster.application.device.id,
            cluster.application.endpoint,
            CLUSTER,
            frames
        )
        requestProcessor.sendTyped(request, null, ByteValue.PARSER, writeCallback)
    }

    private fun createCoolSetpointAttr(): ResultCache.CacheKey {
        return ResultCache.CacheKey(
            device,
            CLUSTER,
            17
        )
    }

    private fun createHeatSetpointAttr(): ResultCache.CacheKey {
        return ResultCache.CacheKey(
            device,
            CLUSTER,
            18
        )
    }

    /**
     * toString returns the label, which the mode dialog's ArrayAdapter shows for each row.
     */
    data class ThermostatMode(val mode: Byte, val text: String, val iconRes: Int) {
        override fun toString(): String {
            return text
        }
    }

    /**
     * Any positive value shows occupied, and zero shows unoccupied.
     */
    private fun occupancyIcon(occupancy: Byte): Int {
        return if (occupancy > 0) {
            R.drawable.ic_occupied
        } else {
            R.drawable.ic_unoccupied
        }
    }

    /**
     * Maps the mode bytes offered by buildModeItems to icons. Unlisted values give -1.
     */
    private fun modeIcon(mode: Byte): Int {
        return when (mode.toInt()) {
            0 -> R.drawable.ic_thermostat_off
            1 -> R.drawable.ic_thermostat_automatic
            3 -> R.drawable.ic_thermostat_cool
            4 -> R.drawable.ic_thermostat_heat
            5 -> R.drawable.ic_thermostat_emergency_heating
            6 -> R.drawable.ic_thermostat_precooling
            7 -> R.drawable.ic_thermostat_fan
            else -> -1
        }
    }

    /**
     * Looks up the label and icon for one mode byte. Unlisted bytes, such as 2, become an Off
     * entry with mode 0.
     */
    private fun createModeItem(mode: Byte): ThermostatMode {
        val resources = ServiceLocator.resources
        return when (mode.toInt()) {
            0 -> {
                val label: String = resources.getString(R.string.thermostat_mode_off)
                ThermostatMode(0, label, modeIcon(0))
            }
            1 -> {
                val label: String = resources.getString(R.string.thermostat_mode_auto)
                ThermostatMode(mode, label, modeIcon(mode))
            }
            3 -> {
                val label: String = resources.getString(R.string.thermostat_mode_cool)
                ThermostatMode(mode, label, modeIcon(mode))
            }
            4 -> {
                val label: String = resources.getString(R.string.thermostat_mode_heat)
                ThermostatMode(mode, label, modeIcon(mode))
            }
            5 -> {
                val label: String = resources.getString(R.string.thermostat_mode_emergency_heat)
                ThermostatMode(mode, label, modeIcon(mode))
            }
            6 -> {
                val label: String = resources.getString(R.string.thermostat_mode_pre_cooling)
                ThermostatMode(mode, label, modeIcon(mode))
            }
            7 -> {
                val label: String = resources.getString(R.string.thermostat_mode_fan_only)
                ThermostatMode(mode, label, modeIcon(mode))
            }
            else -> {
                val label: String = resources.getString(R.string.thermostat_mode_off)
                ThermostatMode(0, label, modeIcon(0))
            }
        }
    }

    /**
     * Builds the compact form, with the three top controls in the overflow layout and the
     * separator and slider in the outer group. Binding happens later through bind.
     */
    inner class ThermostatViewHolderFactory : ControlHolder() {
        override fun createView(inflater: LayoutInflater, evg: OverflowLayout, viewGroup: ViewGroup): Any {
            val temperatureLayout = inflater.inflate(R.layout.clustercontrol_temperature, evg, false) as ViewGroup
            val icon = temperatureLayout.findViewById<ImageView>(R.id.icon)!!
            val temperatureText = temperatureLayout.findViewById<TextView>(R.id.temperature)!!
            val modeButton = inflater.inflate(R.layout.clustercontrol_onoff, evg, false) as ToggleButton
            val occupancyButton = inflater.inflate(R.layout.clustercontrol_onoff, evg, false) as ToggleButton
            evg.addView(temperatureLayout)
            evg.addView(modeButton)
            evg.addView(occupancyButton)

            val separator = inflater.inflate(R.layout.clustercontrol_seperator, viewGroup, false)
            val slider = inflater.inflate(R.layout.clustercontrolex_thermostat_sp, viewGroup, false) as RangeSlider
            // Both start visible, and bindHolder then hides them unless expanded is set.
            separator.setVisibility(View.VISIBLE)
            slider.setVisibility(View.VISIBLE)
            viewGroup.addView(separator)
            viewGroup.addView(slider)

            val holder = ViewHolder(temperatureLayout, icon, temperatureText, modeButton, occupancyButton, slider, separator)
            TextWidthUtil.fitWidthToText(temperatureText)
            initSliderRanges(holder)
            // The click handlers recover the holder from these tags, so every clickable view needs
            // one.
            temperatureLayout.setTag(holder)
            modeButton.setTag(holder)
            occupancyButton.setTag(holder)
            return holder
        }

        /**
         * Calls the base bind first, then fills the holder from the current state.
         */
        override fun bind(host: DialogOpener, holder: Any, data: Any?, listener: ClickListener, active: Boolean) {
            super.bind(host, holder, data, listener, active)
            bindHolder(holder as ViewHolder)
        }

        /**
         * Detaches the listeners set in bindHolder, so a detached view no longer toggles, opens
         * the dialog or writes.
         */
        override fun unbind(holder: Any) {
            super.unbind(holder)
            val vh = holder as ViewHolder
            vh.mCycleButton.setOnClickListener(null)
            vh.mvgTemperature.setOnClickListener(null)
            vh.mSlider.setChangeListener(null)
        }

        override fun createData(): Any? {
            return null
        }

        /**
         * Called from notifyChanged on every state change.
         */
        fun refreshListeners() {
            fire()
        }
    }

    /**
     * Builds the expanded form: a vertical root with the top row, separator and a different slider
     * layout. It tracks its holders so refreshAll can rebind them.
     */
    inner class ThermostatLayoutFactory : ControlViewFactory() {
        /**
         * Holders of views created here that bindView has not yet removed.
         */
        val holders: MutableList<ViewHolder> = LinkedList()

        override fun createView(
            host: DialogOpener,
            inflater: LayoutInflater,
            parent: ViewGroup,
            hints: ViewState,
            enabled: Boolean
        ): View {
            val root = LinearLayout(inflater.getContext())
            root.setOrientation(LinearLayout.VERTICAL)

            val topRow = LinearLayout(inflater.getContext())
            topRow.setLayoutParams(LinearLayout.LayoutParams(-1, -2))
            topRow.setOrientation(LinearLayout.HORIZONTAL)
            val temperatureLayout = inflater.inflate(R.layout.clustercontrol_temperature, topRow, false) as ViewGroup
            val icon = temperatureLayout.findViewById<ImageView>(R.id.icon)!!
            val temperatureText = temperatureLayout.findViewById<TextView>(R.id.temperature)!!
            val modeButton = inflater.inflate(R.layout.clustercontrol_onoff, topRow, false) as ToggleButton
            val occupancyButton = inflater.inflate(R.layout.clustercontrol_onoff, topRow, false) as ToggleButton
            topRow.addView(temperatureLayout)
            topRow.addView(modeButton)
            topRow.addView(occupancyButton)

            val separator = inflater.inflate(R.layout.clustercontrol_seperator, root, false)
            val slider = inflater.inflate(R.layout.clustercontrolex_thermostat_sp_ex, root, false) as RangeSlider
            separator.setVisibility(View.VISIBLE)
            slider.setVisibility(View.VISIBLE)
            root.addView(topRow)
            root.addView(separator)
            root.addView(slider)

            val holder = ViewHolder(temperatureLayout, icon, temperatureText, modeButton, occupancyButton, slider, separator)
            TextWidthUtil.fitWidthToText(temperatureText)
            initSliderRanges(holder)
            temperatureLayout.setTag(holder)
            modeButton.setTag(holder)
            occupancyButton.setTag(holder)
            root.setTag(holder)
            holders.add(holder)
            // Bound at once and added to holders, so later reports reach this view through
            // refreshAll.
            bindHolder(holder)
            return root
        }

        /**
         * Removes the view's holder from the tracked list, so that view stops following later
         * reports.
         */
        override fun bindView(v: View) {
            val holder = v.getTag() as ViewHolder
            holders.remove(holder)
        }

        /**
         * Rebinds every tracked holder with the current state.
         */
        fun refreshAll() {
            for (i in holders.indices) {
                bindHolder(holders[i])
            }
        }
    }

    /**
     * One instance per created view, shared through view tags by the click handlers and the bind
     * and unbind calls.
     */
    data class ViewHolder(
        val mvgTemperature: ViewGroup,
        val mIcon: ImageView,
        val mTemperature: TextView,
        val mCycleButton: ToggleButton,
        val mOccupancyIcon: ToggleButton,
        val mSlider: RangeSlider,
        val mSeparator: View
    )

    companion object {
        /**
         * The cluster id used for the input cluster, every cache key and both write requests.
         */
        private const val CLUSTER: Short = 0x0201
    }
}
