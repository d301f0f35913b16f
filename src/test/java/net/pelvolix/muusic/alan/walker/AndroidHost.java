package net.pelvolix.muusic.alan.walker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part under Robolectric, which only records started services: runs each service
 * that the app starts, in the running or bound instance if there is one, and destroys an IntentService once
 * it has stopped itself after its last intent; starts activities from their launcher entries. Bound services are created and destroyed by
 * Robolectric (robolectric.bindRealServices). The main looper is idled so that posts and local
 * broadcasts are delivered.
 */
final class AndroidHost
{
  private final Application app = RuntimeEnvironment.getApplication();
  private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
  private final Map<String, Integer> lastStartIds = new HashMap<>();
  private int startId;

  AndroidHost()
  {
    System.setProperty("robolectric.bindRealServices", "true");
    // A new process starts with a new LocalBroadcastManager, bound to its own main looper.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    // Robolectric records each bind as a start too; Android starts nothing for a bind.
    ReflectionHelpers.setField(instrumentation(), "startedServices", new ArrayList<Intent.FilterComparison>() {
      @Override
      public boolean add(Intent.FilterComparison intent) {
        return !StackWalker.getInstance().walk(frames -> frames.anyMatch(frame -> frame.getMethodName().equals("bindService")))
            && super.add(intent);
      }
    });
  }

  private static Object instrumentation()
  {
    return Shadow.extract(ShadowInstrumentation.getInstrumentation());
  }

  /** Runs started services and delivers posts until done holds; fails after ten seconds. */
  void runUntil(BooleanSupplier done)
  {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      step();
      if (done.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("the app did not get there in ten seconds");
      }
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  private void step()
  {
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      start(intent);
    }
    for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = running.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
      Service service = entry.getValue().get();
      if (service instanceof IntentService
          && shadowOf(service).getStopSelfId() == lastStartIds.get(entry.getKey())) {
        entry.getValue().destroy();
        it.remove();
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The instance of the intent's service that Robolectric holds bound, or null. */
  private static Service boundService(Intent intent)
  {
    Map<?, ?> records = ReflectionHelpers.getField(ReflectionHelpers.getField(instrumentation(), "realBoundServices"), "records");
    Object record = records.get(intent.getComponent());
    return record == null ? null : ReflectionHelpers.getField(record, "service");
  }

  @SuppressWarnings("unchecked")
  private void start(Intent intent)
  {
    String name = intent.getComponent().getClassName();
    ServiceController<? extends Service> controller = running.get(name);
    Service service = controller != null ? controller.get() : boundService(intent);
    if (service == null) {
      try {
        controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
      running.put(name, controller);
      service = controller.get();
    }
    lastStartIds.put(name, ++startId);
    service.onStartCommand(intent, 0, startId);
  }

  /** Starts an activity from its launcher entry, as the launcher does, and makes it visible. */
  <T extends Activity> T launch(Class<T> activityClass)
  {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
      if (entry.activityInfo.name.equals(activityClass.getName())) {
        return Robolectric.buildActivity(activityClass, launcher.setClassName(app, entry.activityInfo.name)).setup().get();
      }
    }
    throw new AssertionError(activityClass.getSimpleName() + " has no launcher entry");
  }

  /** The running instance of a started service, or null. */
  <T extends Service> T service(Class<T> serviceClass)
  {
    ServiceController<? extends Service> controller = running.get(serviceClass.getName());
    return controller == null ? null : serviceClass.cast(controller.get());
  }

  /** Records the local broadcasts of these actions from now on. */
  List<Intent> record(String... actions)
  {
    final List<Intent> received = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
    return received;
  }
}
