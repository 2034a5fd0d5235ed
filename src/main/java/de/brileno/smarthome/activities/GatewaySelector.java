/*
 * Lists stored gateways together with gateways found by network service discovery, and connects to
 * or enrols the one the user picks. A tap on a stored gateway goes through selectItemAt to the
 * connection manager; a tap on a discovered one goes to a ConnectionController, which the activity
 * keeps across configuration changes and attaches only while resumed. Enrolment runs in a
 * ConnectionAttempt: it opens a socket or tunnel while generating a key pair, exchanges public
 * keys, obtains the gateway's metadata, then sends a PIN or install code and stores the resulting
 * Gateway. Results return through handleResult and the manager's state callbacks, which open the
 * main screen or show failure dialogs. The bottom sheet offers address entry, install-code entry
 * and barcode scanning, and each of these ends in one of the connect paths.
 */
package de.brileno.smarthome.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.nsd.NsdServiceInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.adapters.HeaderTwoIndicatorAdapter;

import app.inventory.BaseActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.slv.smarthome.R;

import app.util.ByteBufferInputStream;
import app.util.StatusMessage;

import app.connection.BaseConnection;
import app.connection.IceConnection;
import app.connection.RequestProcessor;
import app.connection.SocketConnection;

import crypto.KeyCodec;
import crypto.KeyGenerator;
import crypto.PublicKey;

import de.brileno.smarthome.qrscanner.BarcodeCaptureActivity;

import app.device2.DeviceDescriptor;
import app.device2.KeyDerivation;
import app.device2.ServiceLocator;

import app.dialog.ConfirmDialog;
import app.dialog.EditNameDialog;
import app.dialog.InstallCodeDialog;
import app.dialog.IpAddressDialog;
import app.dialog.MessageDialog;
import app.dialog.PinEntryDialog;

import discovery.Discovery;
import discovery.DiscoveryViewModel;

import events.Notifier;

import app.gateway.Connection;
import app.gateway.Gateway;
import app.gateway.IcHash;

import logging.Log2;

import app.device.GatewayMetaData;

import app.network.ConnectionManager;
import app.network.GatewayEndpoint;
import app.network.TunnelManager;

import nsd.DiscoveredService;


import net.renvatec.HashedDigestMessage;
import net.renvatec.KeyPairPacket;
import net.renvatec.KeyPairValue;
import net.renvatec.LongBufferPacket;
import net.renvatec.OptionalDataBlob;
import net.renvatec.TimestampPacket;

import androidx.appcompat.view.ActionMode;

import com.google.android.gms.common.GoogleApiAvailability;

import util.Preconditions;

import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Activity listing stored and discovered gateways and connecting to them.
 */
public class GatewaySelector
        extends BaseActivity
        implements PinEntryDialog.PinEntryListener,
        ConfirmDialog.ConfirmListener,
        IpAddressDialog.IpAddressListener,
        InstallCodeDialog.InstallCodeListener,
        EditNameDialog.EditNameListener,
        Discovery.DiscoveryListener {

    private static final String TAG = GatewaySelector.class.getSimpleName();

    // ==================== =Member variables ======================

    private final ContextCallback actionCallback = new ContextCallback();

    /**
     * Request code for the barcode scanner; onActivityResult tells it apart from request code 1,
     * which openMainScreen uses for the main screen.
     */
    private static final int REQUEST_BARCODE_SCAN = 2;

    /**
     * Set if app was opened for real-time configuration
     */
    private boolean rtConfig;

    /**
     * Search for gateways
     */
    private static Discovery discovery;
    private ListView gatewayList;
    private ActionMode actionMode;
    /**
     * Retained across configuration changes through onRetainCustomNonConfigurationInstance; it
     * holds the busy and connecting flags that every connect path checks before starting anything.
     */
    private ConnectionController connection;
    private ConnectionManager gatewayManager;
    /**
     * Stored gateways from the storage manager. refreshList lists them before any discovered
     * service, so list positions below their count are always paired rows.
     */
    private List<Gateway> gateways;

    protected HeaderTwoIndicatorAdapter<ListItem> adapter;

    private BottomSheetBehavior bottomSheet;
    private SwipeRefreshLayout swipeRefresh;
    private ViewGroup notificationView;
    /**
     * Token returned by notifier.bind in onResume; onPause hands it back to dismiss and resets it
     * to null.
     */
    private Object notificationToken;
    /**
     * List position to select once the current session has been torn down, with -1 meaning none.
     * The item click handler sets it and finishEnrolment consumes it.
     */
    private int pendingPosition;
    private DiscoveryViewModel viewModel;
    /**
     * Passed to the ConnectionController as its store; an attempt that has only a serial and an
     * install key uses it to open a tunnel.
     */
    private TunnelManager installStore = ServiceLocator.getTunnelManager();

    private final Notifier notifier = ServiceLocator.getNotifier();

    /**
     * Rows shown in the list, rebuilt by refreshList. The index of an entry is used as its list
     * position by highlightItem and selectItemAt, so the order of rows matters.
     */
    final private List<ListItem> items = new ArrayList<>();

    // ==================== Lifecycle =============================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views, bottom sheet and FAB are set up before anything reads gatewayList or
        // swipeRefresh. checkPlayServices may call finish, but the rest of onCreate still runs.
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders.of(this).get(DiscoveryViewModel.class);
        initViews();
        initBottomSheet();
        initFab();
        checkPlayServices();


        // check for real-time config
        final Intent startIntent = getIntent();
        // Real-time configuration mode comes from the boolean "rt-cfg" extra and defaults to
        // false. It toggles auto-connect around pause and resume, suppresses the single-gateway
        // auto-select below and changes back handling.
        rtConfig = startIntent.getBooleanExtra("rt-cfg", false);
        gatewayManager = ServiceLocator.getConnectionManager();
        // restore state
        connection = (ConnectionController) getLastCustomNonConfigurationInstance();
        // A null retained instance means a fresh start rather than a configuration change; init is
        // used again further down to decide whether to stop the refresh spinner.
        boolean init = connection == null;
        if (init)
            connection =
                    new ConnectionController(
                            GatewaySelector.this,
                            gatewayManager,
                            installStore);

        // == pull-to-refresh ==
        swipeRefresh = findViewById(R.id.swipe);
        // Pulling to refresh only stops the spinner through the controller; fresh results arrive
        // through onDiscoveryUpdated, which also stops it.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                connection.hideRefresh();
            }
        });
        // set some colors
        swipeRefresh.setColorSchemeColors(
                0xFF00CC00,
                0xFF008800,
                0xFF00CC00,
                0xFF008800);

        // == list adapter ==
        adapter = new HeaderTwoIndicatorAdapter<ListItem>(this) {
            // Every row shows the home icon in the drag-handle slot and hides the regular icon;
            // bindView fills in the texts and indicators for each item.
            @Override
            public void initHolder(final ViewGroup parent, ViewHolder holder) {
                holder.dragHandle.setImageResource(R.drawable.ic_home);
                holder.icon.setVisibility(View.GONE);
            }

            @Override
            public void bindView(
                    int position,
                    final ListItem item,
                    ViewHolder holder) {

                // A row holds either a stored gateway or a discovered endpoint. Stored gateways
                // take the first branch even when the same serial was also discovered.
                Gateway gateway = item.getGateway();
                GatewayEndpoint discovered = item.getDiscovered();


                if (gateway != null) {
                    holder.header.setText(gateway.getDescription());
                    //get modules w/o having connection
                    holder.description.setText(String.format(Locale.ENGLISH,
                            "S/N %d (%s)",
                            gateway.getSerial(),
                            describeModules(
                                    gateway.getIcHash() != null,
                                    gateway.getConnections())));
                    // The first indicator marks rows that are only discovered and not stored.
                    holder.indicator.setVisibility(View.GONE);
                } else {
                    // discovered and online
                    holder.header.setText(discovered.gatewayInfo.description);

                    String subLabel = "";
                    if (!discovered.addresses.isEmpty()) {
                        subLabel = String.format(Locale.ENGLISH,
                                "S/N %d (%s)",
                                discovered.serial,
                                describeAddresses(false, discovered.addresses));
                    } else {
                        subLabel = String.format(Locale.ENGLISH,
                                "S/N %d",
                                discovered.serial);
                    }

                    holder.description.setText(subLabel);
                    holder.indicator.setVisibility(View.VISIBLE);
                }

                // highlighted and url are set by refreshList when the gateway was seen on the
                // network; the second indicator then opens that http URL in a browser through
                // ACTION_VIEW.
                if(item.highlighted == true){
                    holder.indicator2.setVisibility(View.VISIBLE);
                    holder.indicator2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.url));
                            startActivity(intent);
                            Log2.info(TAG, "www");
                        }
                    });
                }else{
                    // Visibility is set in both branches, so a holder never keeps the indicator
                    // state of an item it showed earlier.
                    holder.indicator2.setVisibility(View.GONE);
                }
            }
        };

        // Loaded once here; every later refreshList builds the stored rows from this list.
        gateways = ServiceLocator.getStorageManager().getGateways();

        pendingPosition = -1;

        // == list ==
        gatewayList.setAdapter(adapter);
        gatewayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent,
                                    final View view,
                                    final int pos,
                                    final long id) {

                // A live session is torn down first. The tapped position is kept in
                // pendingPosition and selected by finishEnrolment when the manager next reports
                // onIdle.
                if (gatewayManager.isSessionActive()) {
                    // listen for the state change
                    gatewayManager.addStateListener(connection);

                    // remember which item should be selected
                    pendingPosition = pos;
                    // tear down current connection
                    gatewayManager.clearGateway();
                    return; // skip action mode
                }
                // select the item
                selectItemAt(pos);
            }
        });
        // A long press selects the row for the contextual action bar instead of connecting.
        // Returning true reports the long click as handled.
        gatewayList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // enter action mode
                checkItem(position);
                return true;
            }
        });
        // The adapter is given the items list before refreshList fills it; refreshList ends with
        // notifyDataSetChanged.
        adapter.setItems(items);
        refreshList();

        // == choice mode ==
        gatewayList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // When the manager already holds a gateway, its row is checked. The post defers this until
        // after onCreate has returned.
        final Gateway selected = gatewayManager.getGateway();
        if (selected != null) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    highlightItem(selected);
                }
            });
        } else {
            clearChecked();
        }
        // on a fresh start without stored gateways, stop the refresh indicator
        if (init) {
            // Only on a fresh start with no stored gateways; a restored controller keeps its own
            // refresh state.
            if (gateways.isEmpty())
                connection.hideRefresh();
        }
        // With exactly one stored gateway and no real-time configuration, position 0 is that
        // gateway, because refreshList lists stored gateways first, and selectItemAt connects to
        // it.
        swipeRefresh.setRefreshing(connection.isRefreshingNow());
        // auto-connect if we have a single gateway
        if (!rtConfig && gateways.size() == 1)
            selectItemAt(0);

        //----------------------discovery code----------------------//
        discovery = new Discovery(this);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Dialog id 1 is the managed dialog shown by showConnectFailedDialog, and its OK button
        // dismisses it by the same id. Other ids fall through to the default handling.
        switch (id) {
            case 1:
                builder.setTitle(R.string.failure);
                builder.setMessage(R.string.connect_failed);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialog(1);
                    }
                });
                return builder.create();
        }

        return super.onCreateDialog(id);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Discovery is stopped here and in onPause; onResume starts it again.
        discovery.stop();
        // The controller stops listening to the manager only when the activity is finishing. On a
        // configuration change it stays registered and is handed to the new instance.
        if (isFinishing() && connection != null)
            connection.cancel();
    }

    @Override
    public void onPause() {
        discovery.stop();
        notifier.dismiss(notificationToken);
        notificationToken = null;
        // While paused the controller has no activity, so its callbacks skip every step that needs
        // the screen: results show no dialog and a PIN request cancels the attempt.
        connection.detach();
        // In real-time configuration mode, auto-connect is on only while this screen is resumed.
        if (rtConfig)
            gatewayManager.setAutoConnect(false);
        super.onPause();

    }

    @Override
    public void onResume() {
        // Attaching lets the controller reach this instance again, which after a configuration
        // change is a new one.
        super.onResume();

        // re-attach
        connection.attach(GatewaySelector.this);

        // add notifications
        notificationToken = notifier.bind(notificationView, this);

        // enable events
        gatewayManager.addStateListener(connection);
        // The list is rebuilt on every resume from the stored gateways and the current discovery
        // results.
        refreshList();

        // Row checks are cleared unless the manager is connecting, in which case the checked row
        // keeps showing the gateway being connected.
        if (!connection.connecting) {
            // clear list selection
            int itemCount = gatewayList.getCount();
            for (int i = 0; i < itemCount; ++i)
                gatewayList.setItemChecked(i, false);
        }

        if (rtConfig)
            gatewayManager.setAutoConnect(true);

        discovery.start();
    }

    /**
     * Handles a serial number and install code entered by the user.
     */
    @Override
    public void
    onInstallCodeEntered(int facilityId, int msgType, String serial, String installCode) {
        // The serial must parse as a long and the install code as pairs of hex digits. Either
        // failure raises NumberFormatException and shows the invalid install code dialog instead
        // of connecting.
        try {
            final long serialNumber = Long.parseLong(serial);

            // parse hex digest
            byte[] shaDigest = new byte[installCode.length() / 2];
            // Two hex digits make one byte: "0aff" gives {0x0a, (byte) 0xff}, because "ff" parses
            // as the short 255 and the cast keeps its low eight bits. With an odd length the last
            // digit is ignored.
            for (int i = 0; i < shaDigest.length; ++i) {
                shaDigest[i] = (byte) Short.parseShort(installCode.substring(2 * i, 2 * i + 2), 16);
            }

            // connectSerial decides whether the code is only stored for a known gateway or used to
            // connect.
            connectSerial(serialNumber, shaDigest);
        } catch (NumberFormatException ex) {
            MessageDialog.newInstance(
                    R.string.failure,
                    R.string.invalidInstallCode).show(getSupportFragmentManager(), "invalid-address");
        }
    }

    /**
     * Stored gateways go straight to the connection manager, and the connecting flag is raised so
     * that selectItemAt ignores further taps until the manager reports back. Discovered ones start
     * an enrolment attempt in the controller.
     */
    private void connectItem(final ListItem item) {
        Gateway g = item.getGateway();
        GatewayEndpoint d = item.getDiscovered();


        if (g != null) {
            // paired gateway
            connection.connecting = true;
            gatewayManager.connect(getApplicationContext(), g);
        } else if (d != null) {
            // connect
            connection.connectDiscovered(d);
        }
    }

    /**
     * Check item by position and enter action mode
     *
     * @param pos list position
     */
    private void checkItem(int pos) {
        // The item is handed to the action-mode callback before the mode starts, because
        // onPrepareActionMode reads it for the title and the menu.
        ListItem g = adapter.getItem(pos);

        // check selected gateway
        actionCallback.select(g);

        // enable long-click selection
        actionMode = startSupportActionMode(actionCallback);

        // check item
        gatewayList.setItemChecked(pos, true);

    }

    /**
     * Merges the discovered services into the list
     */
    @Override
    public void onDiscoveryUpdated() {
        // The spinner, the view model, the list and its adapter are changed on the UI thread; the
        // discovery calls back on its own thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // refresh may have started, disable SwipeRefreshLayout spinner
                swipeRefresh.setRefreshing(false);
                // Services are added to the view model, refreshList rebuilds rows from discovery
                // directly, and the manager is given the same services.
                viewModel.getServices().addAll(discovery.getServices());
                refreshList();
                gatewayManager.updateServices(discovery.getServices());
            }
        });
    }

    @Override
    public void onServiceFound(NsdServiceInfo serviceInfo) {
    }

    @Override
    public void onDiscoveryStopped() {
    }

    @Override
    public void onCancel2(int msgType) {
    }

    @Override
    public void onDismissed(int msgType) {
    }

    /**
     * Forwarded to the running attempt, which acts on it only while it waits for input.
     * onPinCancelled passes null instead, which the attempt treats as a cancel.
     */
    @Override
    public void onPinEntered(String code) {
        // forward the entered PIN
        connection.sendCode(code);
        clearChecked();
    }

    @Override
    public void onPinCancelled() {
        connection.sendCode(null);
        clearChecked();
    }

    @Override
    public void onIpAddressEntered(int facilityId, int msgType, String address) {
        try {
            int port;
            String host = address;
            int separator = address.indexOf(':');
            if (separator == -1) {
                port = 8888;
            } else {
                host = address.substring(0, separator);
                port = Integer.valueOf(address.substring(separator + 1));
            }


            if (port > 65535) {
                throw new NumberFormatException();
            }

            // Entries made while an attempt or a manager connection runs are dropped without a
            // message, which also keeps startAttempt's precondition from failing.
            if (connection.busy || connection.connecting)
                return;

            connection.connectAddress(host, port);
        } catch (NumberFormatException ex) {
            MessageDialog.newInstance(
                    R.string.failure,
                    R.string.invalid_address).show(getSupportFragmentManager(), "invalid-address");
        }
    }

    @Override
    public void onCancel(int msgType) {
        // Requires a pending install-code target set from the context menu; the target is dropped
        // without storing anything.
        Preconditions.checkNotNull(connection.installGateway);
        connection.installGateway = null;
    }

    /**
     * Derives the install code hash from the entered hex text and stores it with the gateway.
     */
    @Override
    public void onNameEntered(int facilityId, int msgType, String text) {
        // Reachable only after the install code menu item has set installGateway.
        Preconditions.checkNotNull(connection.installGateway);
        try {
            // The hex text must have a length divisible by four, for example 8 digits for 4 bytes;
            // otherwise the RuntimeException below is caught and its message shown as a toast.
            if (text.length() % 4 != 0) {
                throw new RuntimeException("invalid length");
            }

            // parse hex text
            byte[] codeBytes = new byte[text.length() / 2];
            for (int i = 0; i < codeBytes.length; ++i) {
                codeBytes[i] = Short.valueOf(text.substring(2 * i, 2 * i + 2), 16).byteValue();
            }

            // The parsed bytes are decoded by KeyCodec and hashed with SHA-256. Any
            // RuntimeException from parsing or decoding ends in the same toast.
            byte[] decoded = KeyCodec.decode(codeBytes);
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(decoded);
            byte[] digest = sha.digest();

            // keep the first 16 bytes of the digest
            byte[] truncated = new byte[16];
            // Of the 32-byte SHA-256 digest only the first 16 bytes become the IcHash, and the
            // gateway is saved with it.
            System.arraycopy(digest, 0, truncated, 0, 16);

            connection.installGateway.setIcHash(new IcHash(truncated));
            ServiceLocator.getStorageManager().saveGateway(connection.installGateway);
        } catch (NoSuchAlgorithmException ex) {
            // Thrown from a catch clause, so the sibling RuntimeException handler does not catch
            // it and it leaves the method; the finally block still runs.
            throw new RuntimeException("SHA-256 not available");
        } catch (RuntimeException ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            // installGateway is cleared on success and on failure alike, so every new entry needs
            // the menu item again.
            connection.installGateway = null;
        }
    }

    private void expandSheet() {
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Process remove dialog result
     *
     * @param confirmed ok clicked
     */
    @Override
    public void onChoice(boolean confirmed, int facilityId, int msgType) {
        // Requires the gateway stored by confirmRemove; it is cleared at the end whether or not
        // the user confirmed.
        Preconditions.checkNotNull(connection.selectedGateway);
        if (confirmed) {
            // remove gateway
            if (connection.selectedGateway == gatewayManager.getGateway())
                gatewayManager.clearGateway();

            // If the removed gateway is the manager's current one, the manager drops it first.
            // Then the stored record and the push registration entry for its serial are removed.
            ServiceLocator.getStorageManager().removeGateway(GatewaySelector.this, connection.selectedGateway);
            ServiceLocator.getPushRegistration().removeGatewayRegistrationEntry(connection.selectedGateway.getSerial());
            refreshList();
        }

        connection.selectedGateway = null;
    }

    private void initFab() {
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandSheet();
            }
        });
    }

    /**
     * Must run before anything touches gatewayList or notificationView. The notification view is
     * built around the ViewAnimator and bound to the notifier in onResume.
     */
    private void initViews() {
        setContentView(R.layout.activity_gatewayselector);
        gatewayList = (ListView) findViewById(android.R.id.list);
        notificationView = Notifier.createView(
                GatewaySelector.this,
                (ViewAnimator) findViewById(R.id.Notification));
    }

    /**
     * The sheet starts hidden and only the FAB expands it. Each of its three entries opens an
     * input path and hides the sheet again.
     */
    private void initBottomSheet() {
        // bottom sheet
        LinearLayout sheets = findViewById(R.id.bottom_sheet_gateway_selector);
        bottomSheet = BottomSheetBehavior.from(sheets);
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheet.setHideable(true);
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });

        // connect/configure by IP and port
        View addFacilityManually;
        ImageView itemIcon;
        TextView header;
        TextView description;

        addFacilityManually = sheets.findViewById(R.id.listentry_add_facility_manually_by_ip);
        itemIcon = addFacilityManually.findViewById(R.id.list_item_icon);
        header = addFacilityManually.findViewById(R.id.list_item_header);
        description = addFacilityManually.findViewById(R.id.list_item_description);

        itemIcon.setImageResource(R.drawable.ic_code);
        header.setText(R.string.gateway_selector_add_device_manual_by_ip_header);
        description.setText(R.string.gateway_selector_add_device_manual_by_ip_description);

        addFacilityManually.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The entered address comes back in onIpAddressEntered.
                IpAddressDialog.newInstance(0, 0).show(
                        getSupportFragmentManager(),
                        "gateway-address");
                hideBottomSheet();
            }
        });

        // connect/configure with short install code
        View addFacilityManuallyByCode;
        ImageView itemIcon2;
        TextView header2;
        TextView description2;

        addFacilityManuallyByCode = sheets.findViewById(R.id.listentry_add_facility_manually_by_code);
        itemIcon2 = addFacilityManuallyByCode.findViewById(R.id.list_item_icon);
        header2 = addFacilityManuallyByCode.findViewById(R.id.list_item_header);
        description2 = addFacilityManuallyByCode.findViewById(R.id.list_item_description);

        itemIcon2.setImageResource(R.drawable.ic_keyboard);
        header2.setText(R.string.gateway_selector_add_device_manual_by_code_header);
        description2.setText(R.string.gateway_selector_add_device_manual_by_code_description);

        addFacilityManuallyByCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The serial and install code come back in onInstallCodeEntered.
                InstallCodeDialog.newInstance(0, 0).show(
                        getSupportFragmentManager(),
                        "gw-install-code");
                hideBottomSheet();
            }
        });

        // connect/configure with QR codes
        View addFacilityByBarcode;
        ImageView itemIcon3;
        TextView header3;
        TextView description3;

        addFacilityByBarcode = sheets.findViewById(R.id.listentry_add_facility_by_barcode);
        itemIcon3 = addFacilityByBarcode.findViewById(R.id.list_item_icon);
        header3 = addFacilityByBarcode.findViewById(R.id.list_item_header);
        description3 = addFacilityByBarcode.findViewById(R.id.list_item_description);

        itemIcon3.setImageResource(R.drawable.ic_photo_camera);
        header3.setText(R.string.gateway_selector_add_device_by_barcode_header);
        description3.setText(R.string.gateway_selector_add_device_by_barcode_description);

        addFacilityByBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scan result comes back in onActivityResult under REQUEST_BARCODE_SCAN.
                startBarcodeScanner();
                hideBottomSheet();
            }
        });
    }

    /**
     * The controller holds the running attempt and its flags, so an enrolment in progress
     * continues on the new instance. onCreate reads it back and then skips creating a controller.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // keep the connection across configuration changes
        return connection;
    }

    /**
     * Called from the controller's onIdle. The listener is removed here and selectItemAt adds it
     * again, so a pending selection connects with the listener in place; with no pending position
     * nothing further happens.
     */
    private void finishEnrolment() {
        // stop listening for state changes
        gatewayManager.removeStateListener(connection);

        if (pendingPosition != -1)
            selectItemAt(pendingPosition);
        pendingPosition = -1;
    }

    /**
     * Called from onLoggedOn. Main is started with request code 1, and when it returns
     * RESULT_FIRST_USER, onActivityResult finishes this screen too.
     */
    private void openMainScreen() {
        // stop listening for state changes
        gatewayManager.removeStateListener(connection);

        // switch to main screen
        Intent intent = new Intent(GatewaySelector.this, Main.class);
        startActivityForResult(intent, 1);
    }

    private String describeModules(boolean p2p, List<Connection> connections) {
        StringBuilder sb = new StringBuilder();
        if (p2p)
            sb.append("P2P");

        for (Connection c : connections) {
            if (sb.length() != 0)
                sb.append(", ");
            sb.append(c.getAddress());
        }

        return sb.toString();
    }

    /**
     * Joins the same way as describeModules over socket addresses, using getHostString, which
     * returns the host text without a reverse lookup.
     */
    private String describeAddresses(boolean p2p, List<InetSocketAddress> addresses) {
        StringBuilder sb = new StringBuilder();
        if (p2p)
            sb.append("P2P");

        for (InetSocketAddress a : addresses) {
            if (sb.length() != 0)
                sb.append(", ");
            sb.append(a.getHostString());
        }

        return sb.toString();
    }

    /**
     * A serial and code lead to one of three outcomes. A stored gateway with that serial only gets
     * the code saved as its install code hash, without connecting. A gateway discovered with that
     * serial is contacted at its resolved address and port. Otherwise the attempt goes by serial
     * and code alone.
     */
    private void connectSerial(long serial, byte[] digest) {
        // search service info
        Gateway g = ServiceLocator.getStorageManager().findGateway(serial);
        if (g != null) {
            acceptP2pCode(g, digest);
        } else {

            DiscoveredService s = discovery.findBySerial(serial);
            if (s != null) {
                connectToHost(
                        s.getServiceInfo().getHost().getHostAddress(),
                        s.getServiceInfo().getPort(),
                        serial,
                        digest);
            } else {
                connectToAddress(serial, digest);
            }
        }
    }

    private void hideBottomSheet() {
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * Drops the request while anything is connecting, ends the action mode, wraps the digest in an
     * IcHash and starts a serial-only attempt, which opens a tunnel through the TunnelManager.
     */
    private void connectToAddress(long serial, byte[] digest) {

        if (connection.connecting || connection.busy)
            return;


        if (actionMode != null)
            actionMode.finish();

        // connecting
        IcHash hash = new IcHash();
        hash.update(digest);

        connection.connectSerial(serial, hash);
    }

    /**
     * host is the resolved service's literal address.
     */
    private void connectToHost(String host, int port, long serial, byte[] digest) {

        // Uses the same guard and preparation as connectToAddress, but the attempt gets a direct
        // address and port, so it connects by socket and keeps the install key for resolveGateway.
        if (connection.connecting || connection.busy)
            return;


        if (actionMode != null)
            actionMode.finish();

        // connecting
        IcHash hash = new IcHash();
        hash.update(digest);

        connection.connectHost(host, port, serial, hash);
    }

    private void startBarcodeScanner() {

        // The scanner is given the module type names to accept, with autofocus on and flash off.
        // Its result is read back from the "serial" and "ic" extras.
        ArrayList<String> moduleTypeCodes = new ArrayList<>();
        moduleTypeCodes.add("G1");
        moduleTypeCodes.add("Valeto Gateway");

        Intent intent = new Intent(GatewaySelector.this, BarcodeCaptureActivity.class);

        //Manual set auto-focus
        intent.putExtra("AutoFocus", true);

        // Line to disable/enable turn on camera light
        intent.putExtra("UseFlash", false);
        //Custom array can be passed
        intent.putStringArrayListExtra("ModuleTypes", moduleTypeCodes);

        startActivityForResult(intent, REQUEST_BARCODE_SCAN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 belongs to the main screen started by openMainScreen.
        if (requestCode == 1) {
            if (resultCode == RESULT_FIRST_USER) {
                finish();
            }
        } else if (requestCode == REQUEST_BARCODE_SCAN) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                // A scan without extras is ignored. A missing "serial" reads as 0 and a missing
                // "ic" as null, and acceptP2pCode returns early on a null code.
                Bundle extras = data.getExtras();
                if (extras == null)
                    return;

                // get scanned barcode
                long serial = extras.getLong("serial");
                byte[] digest = extras.getByteArray("ic");

                connectSerial(serial, digest);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first aborts a running manager connection outside real-time configuration.
        // Otherwise it closes the screen when the sheet is neither expanded nor collapsed, and
        // hides the sheet in the remaining cases.
        clearChecked();
        if (connection.connecting && !rtConfig) {
            // abort the running connection
            connection.connecting = false;
            gatewayManager.clearGateway();
        } else if (bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED
                && bottomSheet.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            finish();
        } else {
            hideBottomSheet();
        }
    }

    //---------------------------------------------------------------------------------------------------

    private static final class KeyPair {
        /**
         * Key bytes from KeyGenerator.generate and the public key derived from them. The bytes
         * feed DecryptTask and the public key goes into KeyPairPacket.
         */
        final byte[] bytes;
        final PublicKey key;

        KeyPair(byte[] keyBytes, PublicKey key) {
            this.bytes = keyBytes;
            this.key = key;
        }
    }

    private void checkPlayServices() {
        // A result of 0 means Play services are available. A problem the user can resolve shows
        // Google's error dialog; any other problem closes the screen.
        final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        final int code = api.isGooglePlayServicesAvailable(this);
        if (code != 0) {
            if (api.isUserResolvableError(code)) {
                api.getErrorDialog(this, code, 9000).show();
            } else {
                Log2.warn(TAG, "This device is not supported.");
                finish();
            }
        }
    }

    private void clearChecked() {
        // Unchecks every row; used when a selection ends, on back, after PIN entry and before the
        // connect-failed dialog.
        int itemCount = gatewayList.getCount();
        for (int i = 0; i < itemCount; ++i)
            gatewayList.setItemChecked(i, false);
    }

    private void highlightItem(final Gateway selected) {
        // Checks only the row whose stored gateway is the same object as selected. The comparison
        // is by reference, and discovered rows, whose gateway is null, stay unchecked.
        for (int i = 0; i < items.size(); ++i) {
            ListItem item = items.get(i);
            gatewayList.setItemChecked(i, item.getGateway() == selected);
        }
    }

    private void refreshList() {
        // Rebuilds rows in two passes: every stored gateway first, then discovered services.
        // currentSet holds the stored serials, so a discovered gateway that is already stored only
        // highlights its stored row instead of adding a second one.
        items.clear();


        Set<Long> currentSet = new HashSet<Long>();
        for (Gateway g : gateways) {
            items.add(new PairedItem(g));
            currentSet.add(g.getSerial());
        }


        // discovery is assigned at the end of onCreate, so the refreshList call made earlier in
        // the first onCreate finds it null and lists stored gateways only.
        if (discovery != null) {
            for (DiscoveredService s : discovery.getServices()) {
                NsdServiceInfo serviceInfo = s.getServiceInfo();
                long serial = s.getSerial();
                String location = null;
                String description = null;

                // A serial of -1 means the service carries none itself, so serial, location and
                // description come from its metadata. Services without metadata, or with a serial
                // but a missing location or description, are skipped.
                if (serial == -1L) {
                    // try from TXT data
                    if (s.getMetadata() == null)
                        continue;

                    serial = s.getMetadata().serial;
                    location = s.getMetadata().location;
                    description = s.getMetadata().description;
                } else {
                    location = s.getLocation();
                    if (location == null)
                        continue;

                    description = s.getDescription();
                    if (description == null)
                        continue;
                }

                // set address
                InetSocketAddress a = new InetSocketAddress(
                        serviceInfo.getHost(),
                        serviceInfo.getPort());

                // Each discovered entry gets exactly one address: the resolved host and port.
                List<InetSocketAddress> addresses = new ArrayList<InetSocketAddress>(1);
                addresses.add(a);

                GatewayEndpoint gateway = new GatewayEndpoint(addresses, serial);
                // Metadata is built from the service, with the host address as text and both short
                // fields set to 0.
                gateway.gatewayInfo = new GatewayMetaData(
                        serial,
                        serviceInfo.getHost().getHostAddress(),
                        description,
                        location,
                        (short) 0,
                        (short) 0);
                // get discovered item with same serial and highlight
                for (ListItem item : items) {

                    if (item.getGateway() != null) {

                        if (item.getGateway().getSerial() == serial) {

                            item.highlighted = true;
                            item.url = "http://" + serviceInfo.getHost().getHostAddress();
                        }
                    }
                }

                //add if not paired (serial already shown)
                if (!currentSet.contains(serial)) {
                    // Rows for services that are not stored are highlighted the same way and
                    // appended after all stored rows.
                    ListItem item = new DiscoveredItem(gateway);
                    item.highlighted = true;
                    item.url = "http://" + serviceInfo.getHost().getHostAddress();

                    items.add(item);
                }

            }

        }
        adapter.notifyDataSetChanged();
    }

    private void onSelectionDismissed() {
        // Runs when the action mode is destroyed, whether by the user or by mode.finish(). The
        // null lets the connect paths skip finishing it again.
        actionMode = null;
        clearChecked();
    }

    /**
     * Registers the controller for manager events first, even when the tap is then ignored. Taps
     * while connecting or busy, and taps on the gateway the manager already holds, are ignored;
     * otherwise the action mode ends, the row is checked and connectItem starts.
     */
    private void selectItemAt(final int pos) {
        // enable event listener
        gatewayManager.addStateListener(connection);

        // ignore click if we are connecting
        if (connection.connecting || connection.busy)
            return;

        // don't process if event is for already selected item
        ListItem item = adapter.getItem(pos);
        if (item.getGateway() != null && item.getGateway() == gatewayManager.getGateway())
            return;

        // finish current action mode
        if (actionMode != null)
            actionMode.finish();

        gatewayList.setItemChecked(pos, true);

        connectItem(item);
    }

    private void showPinDialog() {
        PinEntryDialog.newInstance().show(
                getSupportFragmentManager(),
                "pin-entry");
    }

    /**
     * Called from onConnectFailed; unchecks all rows and shows managed dialog 1 from
     * onCreateDialog.
     */
    private void showConnectFailedDialog() {
        int itemCount = gatewayList.getCount();
        for (int i = 0; i < itemCount; ++i)
            gatewayList.setItemChecked(i, false);

        showDialog(1);
    }

    /**
     * handleResult's choice for error code 7; every other failure gets showEnrolmentFailedDialog.
     */
    private void showNotPermittedDialog() {
        MessageDialog.newInstance(
                R.string.failure,
                R.string.device_enrolment_failed_pin).show(
                getSupportFragmentManager(),
                "assign-not-permitted");
    }

    private void showEnrolmentFailedDialog() {
        MessageDialog.newInstance(
                R.string.failure,
                R.string.device_enrolment_failed).show(
                getSupportFragmentManager(),
                "assign-failed");
    }

    /**
     * Called by handleResult after a successful enrolment. The manager connects to the gateway,
     * the connecting flag blocks further taps, and the list is rebuilt with that gateway's row
     * checked.
     */
    private void connectToGateway(Gateway gateway) {
        connection.connecting = true;
        gatewayManager.connect(getApplicationContext(), gateway);
        refreshList();
        highlightItem(gateway);
    }

    /**
     * A null code is ignored. Otherwise the code becomes the gateway's install code hash, the
     * gateway is saved and a toast confirms it; no connection is started.
     */
    private void acceptP2pCode(Gateway gateway, byte[] codeBytes) {
        if (codeBytes == null)
            return;

        IcHash hash = new IcHash();
        hash.update(codeBytes);

        gateway.setIcHash(hash);

        // save
        ServiceLocator.getStorageManager().saveGateway(gateway);

        Toast.makeText(GatewaySelector.this, R.string.gateway_selector_gateway_p2p_code_accepted, Toast.LENGTH_SHORT).show();
    }

    /**
     * Generates the local key pair off the UI thread. onPostExecute runs on the UI thread and
     * hands the pair to the attempt, which sends the key request once a channel also exists.
     */
    private static final class KeyGenTask extends AsyncTask<Void, Void, KeyPair> {

        private final ConnectionAttempt owner;

        KeyGenTask(ConnectionAttempt owner) {
            this.owner = owner;
        }

        @Override
        protected KeyPair doInBackground(Void... params) {
            byte[] bytes = KeyGenerator.generate();
            PublicKey key = KeyGenerator.fromSeed(bytes);
            return new KeyPair(bytes, key);
        }

        @Override
        protected void onPostExecute(KeyPair key) {
            owner.onKeysReady(key);
        }
    }

    /**
     * Outcome of one attempt for handleResult. Success carries the gateway, Failure may carry the
     * error byte the gateway returned, and Cancelled and ConnectionFailed carry neither.
     */
    private static final class ConnectResult {
        enum ResultType {
            Success,
            Failure,
            Cancelled,
            ConnectionFailed,
        }

        final ResultType code;
        final byte errorCode;
        final Gateway gateway;

        ConnectResult(ResultType code) {
            this(code, (byte) 0, null);
        }

        ConnectResult(Gateway m) {
            this(ResultType.Success, (byte) 0, m);
        }

        ConnectResult(ResultType code, byte errorCode, Gateway gateway) {
            this.code = code;
            this.errorCode = errorCode;
            this.gateway = gateway;
        }

        ConnectResult(byte errorCode) {
            this(ResultType.Failure, errorCode, null);
        }
    }

    /**
     * Derives the shared key from the local key bytes and the x and y coordinates of the remote
     * public key off the UI thread, then passes the result to handleKeyBytes on the UI thread.
     */
    private static final class DecryptTask extends AsyncTask<Void, Void, byte[]> {
        private final ConnectionAttempt owner;
        private final byte[] input;
        private final PublicKey key;

        DecryptTask(ConnectionAttempt owner, byte[] data, PublicKey key) {
            this.owner = owner;
            this.input = data;
            this.key = key;
        }

        @Override
        protected byte[] doInBackground(Void... params) {
            return KeyDerivation.deriveKey(input, key.x, key.y);
        }

        @Override
        protected void onPostExecute(byte[] keyBytes) {
            owner.handleKeyBytes(keyBytes);
        }
    }

    /**
     * One enrolment attempt. startConnect opens a channel and generates keys in parallel, and
     * whichever finishes second sends the public key, because onKeysReady and onDeviceKey each
     * check for the other. The reply leads through DecryptTask and, when metadata is still
     * missing, an install-info request to resolveGateway, which either accepts a stored gateway or
     * sends a PIN or install code. Every ending goes through finish2.
     */
    private static final class ConnectionAttempt {

        private final ConnectionController owner;
        private final RequestProcessor requestQueue;
        GatewaySelector.KeyPair keyPair = null;
        String address;
        int port;
        IcHash installKey;
        long serial;
        GatewayEndpoint discovered;
        /**
         * Set while the attempt waits for a PIN or install code. The submit methods act only while
         * it is set and clear it before sending, so a second submission is ignored.
         */
        boolean awaitingInput;
        /**
         * Gateway metadata, taken from the discovered endpoint in startConnect or parsed from the
         * install-info reply otherwise.
         */
        GatewayMetaData session;
        /**
         * The open connection, set in onDeviceKey and disconnected by finish2.
         */
        BaseConnection channel = null;

        /**
         * Each constructor fills only the fields its path needs, and startConnect picks the path
         * by which of them are set.
         */
        public ConnectionAttempt(ConnectionController owner, String address, int port, long serial, IcHash hash) {
            this.owner = owner;
            this.address = address;
            this.port = port;
            this.installKey = hash;
            this.serial = serial;
            // new Handler() binds to the looper of the thread that creates the attempt.
            this.requestQueue = new RequestProcessor(new Handler());
        }

        public ConnectionAttempt(ConnectionController owner, long serial, IcHash hash) {
            this.owner = owner;
            this.serial = serial;
            this.installKey = hash;
            this.requestQueue = new RequestProcessor(new Handler());
        }

        public ConnectionAttempt(ConnectionController owner, GatewayEndpoint endpoint) {
            this.owner = owner;
            this.discovered = endpoint;
            this.requestQueue = new RequestProcessor(new Handler());
        }

        public ConnectionAttempt(ConnectionController owner, String address, int port) {
            this.owner = owner;
            this.address = address;
            this.port = port;
            this.requestQueue = new RequestProcessor(new Handler());
        }

        /**
         * Creates a gateway record from metadata and the key bytes returned at enrolment. It adds
         * a manual connection when an address is known and the install code hash when present,
         * then saves and returns the record.
         */
        Gateway buildGateway(
                GatewayMetaData meta,
                byte[] pinCombination,
                Set<Connection.NetworkType> modes,
                final String address,
                final short port,
                final IcHash ic) {
            Gateway device = new Gateway(meta, pinCombination);

            // add connection
            if (address != null)
                device.addConnection(Connection.create(
                        modes,
                        Connection.Origin.Manual,
                        address,
                        port));

            // set install code
            if (ic != null) {
                device.setIcHash(ic);
            }

            ServiceLocator.getStorageManager().saveGateway(device);
            return device;
        }

        /**
         * Socket results: a failure ends the attempt as ConnectionFailed, and success goes to
         * onDeviceKey.
         */
        final SocketConnection.ConnectionListener addressCallback = new SocketConnection.ConnectionListener() {
            @Override
            public void onConnectFailed() {
                connectionFailed();
            }

            @Override
            public void onConnected(SocketConnection s) {
                onDeviceKey(s);
            }
        };


        /**
         * Tunnel results from the TunnelManager, handled the same way as the socket results.
         */
        final TunnelManager.TunnelListener discoveryCallback = new TunnelManager.TunnelListener() {
            @Override
            public void onTunnelReady(IceConnection iceConnection) {
                onDeviceKey(iceConnection);
            }

            @Override
            public void onTunnelFailed() {
                connectionFailed();
            }
        };

        /**
         * When the channel closes, only the request queue is disconnected; the attempt itself is
         * not finished here.
         */
        final BaseConnection.CloseListener p2pCallback = new BaseConnection.CloseListener() {
            @Override
            public void onClosed(BaseConnection c) {
                stopKey();
            }
        };
        /**
         * Reply to the public key request: a missing packet fails the attempt, otherwise the
         * remote key goes to DecryptTask.
         */
        final RequestProcessor.CompletionCallback<KeyPairValue> pairingCallback = new RequestProcessor.CompletionCallback<KeyPairValue>() {
            @Override
            public void onComplete(RequestProcessor.RequestStatus status, int type, Object context, KeyPairValue packet) {
                if (packet == null) {
                    fail();
                } else {
                    decryptAsync(packet.keys);
                }
            }
        };
        /**
         * Reply to the install-info request, parsed into session metadata from the packet body and
         * value.
         */
        final RequestProcessor.CompletionCallback<LongBufferPacket> pairingResultCallback = new RequestProcessor.CompletionCallback<LongBufferPacket>() {
            @Override
            public void onComplete(RequestProcessor.RequestStatus status, int responseReadType, Object context, LongBufferPacket packet) {
                if (packet == null) {
                    fail();
                } else {
                    session = GatewayMetaData.parse(new ByteBufferInputStream(packet.body), packet.value);
                    // A null result from parse means the reply could not be read as gateway
                    // metadata.
                    if (session == null) {
                        fail();
                    } else {
                        resolveGateway();
                    }
                }
            }
        };
        /**
         * Reply to the PIN or install code. Type 0 carries the key bytes for a new gateway; any
         * other type is passed on as the error code, which handleResult reports.
         */
        final RequestProcessor.CompletionCallback<OptionalDataBlob> codeCallback = new RequestProcessor.CompletionCallback<OptionalDataBlob>() {
            @Override
            public void onComplete(RequestProcessor.RequestStatus status, int codeReadType, Object context, OptionalDataBlob optionalDataBlob) {
                if (optionalDataBlob == null) {
                    fail();
                } else if (optionalDataBlob.type == 0) {
                    createGateway(optionalDataBlob.data);
                } else {
                    failWithCode(optionalDataBlob.type);
                }
            }
        };

        /**
         * A gateway already stored under the session's serial needs no PIN: its connections are
         * updated and the attempt succeeds with it. For an unknown gateway whose enrollModes
         * equals 0x03, the install key's source bytes are sent without asking if a key exists;
         * otherwise the user is asked.
         */
        private void resolveGateway() {
            // check if we have an entry for the gateway
            Gateway stored = ServiceLocator.getStorageManager().findGateway(session.serial);
            if (stored == null) {
                // may have install code
                if (session.enrollModes == 0x03 && installKey != null) {
                    // use install code (silent)
                    awaitingInput = true;
                    // awaitingInput is set just before this call, because submitInstallBytes does
                    // nothing without it.
                    owner.sendCodeBytes(installKey.getSource());
                } else {
                    // need user input (PIN/install code)
                    awaitInput();
                }
            } else {
                // we already know the gateway
                tagGateway(stored);
                // The stored record is the result; no new key bytes are stored for it.
                finish2(new ConnectResult(stored));
            }
        }

        /**
         * Reports the result to the controller, then disconnects the channel, if any, and the
         * request queue. Every outcome of an attempt ends here.
         */
        private void finish2(ConnectResult result) {
            // report result
            owner.handleResult(result);

            // cleanup
            if (channel != null)
                channel.disconnect();
            requestQueue.disconnect();
        }

        /**
         * Records how a known gateway was reached. A discovered one gets a Discovered LAN
         * connection without an address unless one with that origin exists; a manual address gets
         * a LAN and WAN connection unless the same address, ignoring case, with the same port is
         * stored. The gateway is saved only when something was added.
         */
        private void tagGateway(Gateway stored) {
            if (discovered != null) {
                boolean discoveredTag = false;
                for (Connection c : stored.getConnections()) {
                    if (c.getOrigin() == Connection.Origin.Discovered) {
                        discoveredTag = true;
                    }
                }

                if (!discoveredTag) {
                    stored.addConnection(Connection.createLan(
                            Connection.Origin.Discovered,
                            null,
                            (short) 0));
                    ServiceLocator.getStorageManager().saveGateway(stored);
                }
            } else if (address != null) {
                boolean known = false;
                for (Connection c : stored.getConnections()) {
                    if (c.getAddress().equalsIgnoreCase(address) && c.getPort() == port)
                        known = true;
                }

                if (!known) {
                    // add connection
                    Set<Connection.NetworkType> supportedModes = new HashSet<Connection.NetworkType>();
                    supportedModes.add(Connection.NetworkType.LAN);
                    supportedModes.add(Connection.NetworkType.WAN);

                    stored.addConnection(Connection.create(
                            supportedModes,
                            Connection.Origin.Manual,
                            address,
                            (short) port));
                    ServiceLocator.getStorageManager().saveGateway(stored);
                }
            }
        }

        /**
         * keyPair is set here, since sendKeyRequest, which leads to this reply, runs only after
         * keys are ready.
         */
        private void decryptAsync(PublicKey remoteKey) {
            new DecryptTask(
                    this,
                    keyPair.bytes,
                    remoteKey).execute();
        }

        private void cancelAttempt() {
            finish2(new ConnectResult(ConnectResult.ResultType.Cancelled));
        }

        /**
         * Silent path from resolveGateway. Null cancels; otherwise the bytes are sent in a
         * HashedDigestMessage together with this device's description bytes, and the reply goes to
         * codeCallback.
         */
        void submitInstallBytes(byte[] ic) {
            if (!awaitingInput)
                return;

            // check for cancel
            if (ic == null) {
                cancelAttempt();
            } else {
                awaitingInput = false;
                byte[] hsInterfaces = DeviceDescriptor.getDescriptionBytes();

                this.requestQueue.sendTyped(
                        new HashedDigestMessage(ic, hsInterfaces),
                        null,
                        OptionalDataBlob.PARSER,
                        codeCallback);
            }
        }

        /**
         * Same as submitInstallBytes for a PIN typed by the user; onPinCancelled passes null,
         * which cancels the attempt.
         */
        void submitInstallCode(String code) {
            if (!awaitingInput)
                return;

            // check for cancel
            if (code == null) {
                cancelAttempt();
            } else {
                awaitingInput = false;
                byte[] hsInterfaces = DeviceDescriptor.getDescriptionBytes();
                this.requestQueue.sendTyped(
                        new HashedDigestMessage(code, hsInterfaces),
                        null,
                        OptionalDataBlob.PARSER,
                        codeCallback);
            }
        }

        private void fail() {
            finish2(new ConnectResult(ConnectResult.ResultType.Failure));
        }

        private void failWithCode(byte errorCode) {
            finish2(new ConnectResult(errorCode));
        }

        /**
         * Builds the new gateway from the key bytes in the code reply. A discovered endpoint
         * becomes a gateway whose first address is a Discovered LAN connection; otherwise the
         * manual address is stored for LAN and WAN together with the install key.
         */
        private void createGateway(byte[] keyBytes) {
            Gateway gateway = null;

            // try discovered
            if (discovered != null) {
                // discovered gateway
                gateway = createDiscoveredGateway(discovered, keyBytes);
            } else {
                // manual address
                Set<Connection.NetworkType> supportedModes = new HashSet<Connection.NetworkType>();
                supportedModes.add(Connection.NetworkType.LAN);
                supportedModes.add(Connection.NetworkType.WAN);

                gateway = buildGateway(session, keyBytes, supportedModes, address, (short) port, installKey);
            }

            finish2(new ConnectResult(gateway));
        }


        /**
         * Asks the gateway to identify itself; needed when the session metadata did not come from
         * discovery.
         */
        private void requestInstallInfo() {
            requestQueue.sendTyped(
                    new TimestampPacket(true),
                    null,
                    LongBufferPacket.CODEC,
                    pairingResultCallback);

        }

        /**
         * If no activity is attached to show the PIN dialog, the attempt is cancelled instead of
         * waiting.
         */
        private void awaitInput() {
            // ask the user for the PIN
            awaitingInput = true;
            if (!owner.requestPinEntry()) {
                cancelAttempt();
            }
        }

        void onKeysReady(KeyPair key) {
            this.keyPair = key;
            if (channel != null) {
                sendKeyRequest();
            }
        }

        /**
         * The path is chosen in order: a discovered endpoint with at least one address, then a
         * manual address, then a serial with install key through the TunnelManager. Key generation
         * starts in every case.
         */
        void startConnect() {
            if (discovered != null && !discovered.addresses.isEmpty()) {
                // connect w/ discovered address
                session = discovered.gatewayInfo;
                // Only the first discovered address is tried.
                SocketConnection.connectAddress(discovered.addresses.get(0), p2pCallback, addressCallback);
            } else if (address != null) {
                // connect w/ manual address and port
                SocketConnection.connect(address, port, p2pCallback, addressCallback);
            } else if (installKey != null) {
                // try with a short install code. ask user for code if this fails
                owner.store.sendData(serial, installKey.getHash(), discoveryCallback, p2pCallback);
            }

            // start key generation
            new KeyGenTask(this).execute();
        }


        /**
         * Requires at least one address; only the first is stored as the connection.
         */
        private Gateway
        createDiscoveredGateway(GatewayEndpoint gw, byte[] keyBytes) {
            Gateway entry = new Gateway(gw.gatewayInfo, keyBytes);

            // add connection
            short port = gw.gatewayInfo.port;
            entry.addConnection(Connection.createLan(
                    Connection.Origin.Discovered,
                    gw.addresses.get(0).getAddress().getHostAddress(),
                    (short) gw.addresses.get(0).getPort()));

            ServiceLocator.getStorageManager().saveGateway(entry);
            return entry;
        }

        /**
         * The request queue is connected to the channel before any request is sent. The key
         * request goes out here only if key generation has already finished; otherwise onKeysReady
         * sends it.
         */
        void onDeviceKey(BaseConnection s) {
            // process incoming requests
            this.requestQueue.connect(s);
            channel = s;

            if (keyPair != null) {
                // send encrypted key
                sendKeyRequest();
            }
        }

        void connectionFailed() {
            finish2(new ConnectResult(ConnectResult.ResultType.ConnectionFailed));
        }

        void stopKey() {
            this.requestQueue.disconnect();
        }

        /**
         * Sends the local public key; the reply with the remote key goes to pairingCallback.
         */
        private void sendKeyRequest() {
            requestQueue.sendTyped(
                    new KeyPairPacket(keyPair.key),
                    null,
                    KeyPairValue.CODEC,
                    pairingCallback);
        }

        /**
         * The derived shared key is wiped and not kept by the attempt; the next step depends on
         * whether the session metadata is already known.
         */
        void handleKeyBytes(byte[] sharedKey) {
            KeyDerivation.wipeKey(sharedKey);
            if (session == null) {
                // ask device to identify itself
                requestInstallInfo();
            } else {
                resolveGateway();
            }
        }
    }

    /**
     * A list row: either a stored gateway or a service found on the network. highlighted and url
     * are set by refreshList when the gateway was seen on the network.
     */
    private abstract static class ListItem {
        boolean highlighted=false;
        String url="";
        public abstract Gateway getGateway();
        public abstract GatewayEndpoint getDiscovered();
    }

    private static class PairedItem extends ListItem {
        public final Gateway gateway;
        /**
         * Never assigned in this class beyond null, so paired rows report no discovered endpoint.
         */
        public GatewayEndpoint discovered = null;

        PairedItem(Gateway g) {
            super();
            this.gateway = g;
        }

        @Override
        public Gateway getGateway() {
            return gateway;
        }

        @Override
        public GatewayEndpoint getDiscovered() {
            return discovered;
        }
    }

    private static class DiscoveredItem extends ListItem {
        private GatewayEndpoint gateway;

        private DiscoveredItem(GatewayEndpoint v) {
            super();
            this.gateway = v;
        }

        @Override
        public Gateway getGateway() {
            return null;
        }

        @Override
        public GatewayEndpoint getDiscovered() {
            return gateway;
        }
    }

    /**
     * Outlives configuration changes and holds the connect state: busy while a ConnectionAttempt
     * runs, connecting while the manager connects to a gateway. It listens to the manager and
     * calls back into the attached activity, skipping UI steps while none is attached.
     */
    private static class ConnectionController implements ConnectionManager.ConnectionStateListener2 {

        private final ConnectionManager manager;
        private final Notifier.ProgressIndicator enrolmentTrace;
        private final Notifier.ProgressIndicator searchTrace;
        boolean connected;
        /**
         * Gateway awaiting remove confirmation, set by confirmRemove and cleared in onChoice.
         */
        Gateway selectedGateway;
        /**
         * Gateway awaiting an install code, set from the context menu and cleared by onNameEntered
         * or onCancel.
         */
        Gateway installGateway;
        TunnelManager store;
        private GatewaySelector activity;
        ConnectionAttempt attempt;
        boolean connecting, busy;

        /**
         * Registers with the manager at once and copies its connecting state, so taps are ignored
         * while the manager is still connecting. Both progress indicators are created and shown
         * here; enrolmentTrace is started for each attempt and hidden in handleResult.
         */
        ConnectionController(Context c, ConnectionManager m, TunnelManager store) {
            this.manager = ServiceLocator.getConnectionManager();
            this.store = store;

            // track its state
            manager.addStateListener(this);

            // try to reconnect
            connecting = manager.isConnecting();

            // progress indicator
            this.enrolmentTrace = ServiceLocator
                    .getNotifier()
                    .createIndicator(23);
            enrolmentTrace.setStatus(new StatusMessage(R.string.enrolment));
            enrolmentTrace.show();

            this.searchTrace = ServiceLocator
                    .getNotifier()
                    .createIndicator(27);
            searchTrace.setStatus(new StatusMessage(R.string.search_gateway));
            searchTrace.show();
        }


        /**
         * Requires a running attempt, then clears busy and hides the enrolment indicator. Success
         * hands the gateway to the activity for connecting, both failure types show a dialog, and
         * Cancelled shows nothing.
         */
        void handleResult(ConnectResult result) {
            Preconditions.checkState(this.busy);
            this.busy = false;
            enrolmentTrace.hide();


            switch (result.code) {
                case Success:
                    Preconditions.checkNotNull(result.gateway);

                    // allow interaction
                    if (activity != null)
                        activity.connectToGateway(result.gateway);

                    break;
                case ConnectionFailed:
                case Failure:
                    if (activity != null) {

                        // error code 7: enrolment not permitted
                        if (result.errorCode == 7) {
                            activity.showNotPermittedDialog();
                        } else {
                            // show failed dialog
                            activity.showEnrolmentFailedDialog();
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        void hideRefresh() {
            // Stopping the spinner needs the activity; while detached the call does nothing.
            if (activity != null)
                activity.swipeRefresh.setRefreshing(false);
        }

        boolean requestPinEntry() {
            if (activity == null)
                return false;

            // show dialog
            activity.showPinDialog();
            return true;
        }

        void connectAddress(String address, int port) {
            startAttempt(new ConnectionAttempt(this, address, port));
        }

        void connectSerial(long serial, IcHash digest) {
            startAttempt(new ConnectionAttempt(this, serial, digest));
        }

        void connectDiscovered(GatewayEndpoint d) {
            startAttempt(new ConnectionAttempt(this, d));
        }

        void connectHost(String address, int port, long serial, IcHash ic) {
            startAttempt(new ConnectionAttempt(this, address, port, serial, ic));
        }

        /**
         * Every connect path checks busy and connecting before calling, and the precondition
         * throws otherwise. The attempt is kept so that sendCode and sendCodeBytes can reach it.
         */
        private void startAttempt(ConnectionAttempt attempt) {
            Preconditions.checkState(!busy && !connecting);

            busy = true;

            // show progress to user
            enrolmentTrace.start();

            this.attempt = attempt;
            attempt.startConnect();
        }

        /**
         * The manager has logged on to the chosen gateway. Open the main screen, or drop the
         * gateway when no activity is attached to continue.
         */
        @Override
        public void onLoggedOn(ConnectionManager connectionManager) {
            // got connection, resume session
            if (activity != null) {
                activity.openMainScreen();
            } else {
                // remove remaining events
                manager.clearGateway();
            }

            connecting = false;
        }

        /**
         * Fires when the manager becomes idle, such as after clearGateway; the activity then runs
         * a pending selection.
         */
        @Override
        public void onIdle(ConnectionManager conMan) {
            // refresh
            if (activity != null)
                activity.finishEnrolment();
        }

        @Override
        public void onConnectionLost(ConnectionManager connectionManager) {
            connecting = false;
        }

        @Override
        public void onConnectFailed(ConnectionManager connectionManager) {
            // connection failed: reset and notify
            manager.clearGateway();

            if (activity != null)
                activity.showConnectFailedDialog();

            connecting = false;
        }

        /**
         * Requires an attempt to have been started; the attempt decides whether the code is still
         * wanted.
         */
        void sendCode(String code) {
            Preconditions.checkNotNull(attempt);
            attempt.submitInstallCode(code);
        }

        void sendCodeBytes(byte[] code) {
            Preconditions.checkNotNull(attempt);
            attempt.submitInstallBytes(code);
        }

        void cancel() {
            // stop tracking the connection state
            manager.removeStateListener(this);
        }

        void attach(GatewaySelector discovery) {
            this.activity = discovery;
        }

        void detach() {
            this.activity = null;
        }

        boolean isRefreshingNow() {
            return connected;
        }
    }

    /**
     * Action mode for a long-pressed row. The title shows serial and description, and remove and
     * install code are offered only for stored gateways.
     */
    private class ContextCallback implements ActionMode.Callback {

        private ListItem selected;

        ContextCallback() {
        }

        public void select(ListItem selected) {
            this.selected = selected;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.gateway_selection_context, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            Gateway g = selected.getGateway();
            GatewayEndpoint d = selected.getDiscovered();
            if (g != null) {
                // Serial 42 with description "Garage" gives the title "#42 - Garage".
                mode.setTitle(String.format(Locale.ENGLISH, "#%d - %s",
                        g.getSerial(),
                        g.getDescription()));
            } else if (d != null) {
                mode.setTitle(String.format(Locale.ENGLISH, "#%d - %s",
                        d.serial,
                        d.gatewayInfo.description));
            }

            MenuItem remove = menu.findItem(R.id.remove);
            remove.setVisible(selected.getGateway() != null);
            menu.findItem(R.id.install_code).setVisible(selected.getGateway() != null);
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.remove: {
                    // remove selected gateway (ask for confirm)
                    Preconditions.checkNotNull(selected.getGateway());
                    // The actual removal waits for the confirm dialog's answer in onChoice.
                    confirmRemove(selected.getGateway());

                    // finish action mode
                    mode.finish();
                    break;
                }
                case R.id.install_code: {
                    // ask for the install code of the selected gateway (onNameEntered)
                    Preconditions.checkNotNull(selected.getGateway());
                    // The target is kept in the controller until onNameEntered or onCancel
                    // consumes it.
                    connection.installGateway = selected.getGateway();
                    EditNameDialog.newInstance("", R.string.install_code_hint, R.string.install_code_hint, 0, 0)
                            .show(getSupportFragmentManager(), "install-code");

                    mode.finish();
                    break;
                }
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            GatewaySelector.this.onSelectionDismissed();
        }
    }

    /**
     * The gateway is kept in the retained controller so that onChoice can find it once the dialog
     * answers.
     */
    private void confirmRemove(Gateway selected) {
        connection.selectedGateway = selected;
        DialogFragment dialog = ConfirmDialog.newInstance(
                0,
                0,
                R.string.remove_gateway,
                R.string.remove_gateway_question,
                R.string.yes,
                R.string.no);
        dialog.show(getSupportFragmentManager(), "confirm-delete");
    }
}
