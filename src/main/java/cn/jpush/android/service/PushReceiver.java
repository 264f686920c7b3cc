/*
 * Routes each incoming broadcast by its action string, and drops every broadcast when push is
 * disabled in PushSettings. The service-related actions start the service after a 500 ms delay or
 * restart it. Two data-URI actions take an id from the URI, report it and mark it handled, and one
 * of them also reopens a stored notification. Other actions launch the installer for a downloaded
 * APK, save a message carried in extras, show a toast or forward the broadcast to the app, or, on
 * connectivity changes, set TaskRunner.networkAvailable and tell the service. All action names,
 * extra keys and log texts are read from stringTable, which the static initializer fills when the
 * class loads, before onReceive can run.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.PushSettings;
import cn.jpush.android.api.PushNotifications;
import cn.jpush.android.data.ApkTask;
import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.data.TaskNotifier;
import cn.jpush.android.helpers.ResultReporter;
import cn.jpush.android.helpers.StorageChecker;
import cn.jpush.android.util.IntentFactory;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.StringUtils;
import cn.jpush.android.util.SystemUtils;

import java.io.File;

public class PushReceiver extends BroadcastReceiver {
  /**
   * Holds 52 decoded strings, indexed 0 to 51, used as action names, extra keys and log texts;
   * entry 44 is the first argument of every Logger call that takes arguments.
   */
  private static final String[] stringTable;

  /**
   * Public and static, so a single value is shared by all receiver instances and other classes;
   * the static initializer sets it to null again in its final step.
   */
  public static DownloadTask pendingData = null;

  /**
   * Actions are tested in a fixed order and the first match wins; two branches match by prefix and
   * one ignores case, so an action that fits several tests is handled only by the earliest.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null) {
      Logger.warn(stringTable[44], stringTable[15]);
      return;
    }
    String action;
    // getAction is read inside a try, so a NullPointerException here is logged and ends handling
    // instead of escaping the receiver.
    try {
      action = intent.getAction();
      Logger.debug(stringTable[44], new StringBuilder(stringTable[41]).append(action).toString());
    } catch (NullPointerException e) {
      Logger.warn(stringTable[44], stringTable[31]);
      return;
    }

    // The check uses the application context and comes before any action test, so when push is
    // disabled nothing runs, not even connectivity tracking.
    if (!PushSettings.isPushEnabled(context.getApplicationContext()))
    {
      return;
    }if (action.equals(stringTable[29])) {
      // prepare runs on the receiving thread first, and the service start is then requested with a
      // 500 ms delay rather than at once.
      SystemUtils.prepare(context);
      ServiceInterface.startDelayed(context, 500);
    }
    else if (action.equals(stringTable[34]))
    {
      String dataString = intent.getDataString();
      if (dataString == null) {
        Logger.warn(stringTable[44], new StringBuilder().append(action).append(stringTable[35]).toString());

        return;
      }if ((dataString.trim().length() <= 8) || (!dataString.startsWith(stringTable[21]))) {
        Logger.warn(stringTable[44], new StringBuilder(stringTable[6]).append(dataString).toString());

        return;
      }String dataId = dataString.substring(8);
      // The record is looked up before reporting, so an id with no stored record is still reported
      // and marked handled before the empty check returns.
      String storedRecord = TaskNotifier.lookupMessage(context, dataId);

      ResultReporter.reportAction(context, ActionParser.parseReceivedId(dataId));
      ServiceInterface.markHandled(context.getApplicationContext(), dataId);
      try
      {
        if (TextUtils.isEmpty(storedRecord))
        {
          return;
        }

        // Field 0 is the message id reported with status 1002, field 1 a target for
        // IntentFactory.checkTarget, field 2 an alternative id to show; missing fields become
        // empty strings, so a one-field record is shown by its message id.
        String[] fields = storedRecord.split("");

        if (fields.length <= 0)
        {
          return;
        }String messageId = fields[0];
        ResultReporter.reportStatus(messageId, 1002, context);

        String target = fields.length >= 2 ? fields[1] : "";

        String alternative = fields.length >= 3 ? fields[2] : "";

        Logger.error();
        // The target check is skipped when the target equals entry 7; a failed check only reports
        // status 1100, and the notification below is shown in every case.
        if ((!target.equals(stringTable[7])) && (!IntentFactory.checkTarget(context, dataId, target)))
        {
          Logger.debug();
          ResultReporter.reportStatus(messageId, 1100, context);
        }

        PushNotifications.showNotification(context, StringUtils.isEmpty(alternative) ? messageId : alternative);
      }
      catch (Exception e)
      {
        // Any exception from parsing the record, the checks or showing the notification is
        // swallowed, so the receiver returns normally.
        e.getMessage(); Logger.error();
      }

    }
    else
    {
      // Same URI checks and 8-character id extraction as the previous branch, but the id goes to
      // ActionParser.parseClickedId and no stored record is read.
      if (action.equals(stringTable[13]))
      {
        String dataString = intent.getDataString();
        if (dataString == null) {
          Logger.warn(stringTable[44], new StringBuilder().append(action).append(stringTable[35]).toString());

          return;
        }if ((dataString.trim().length() <= 8) || (!dataString.startsWith(stringTable[21]))) {
          Logger.warn(stringTable[44], new StringBuilder(stringTable[6]).append(dataString).toString());

          return;
        }String dataId = dataString.substring(8);

        ResultReporter.reportAction(context, ActionParser.parseClickedId(dataId));

        ServiceInterface.markHandled(context.getApplicationContext(), dataId);
      }
      else if (action.equals(stringTable[46])) {
        ServiceInterface.restart(context);

      }
      else if (action.equals(stringTable[3]))
      {
        // Only a DownloadTask whose isApk() is true passes, which is what makes the cast to
        // ApkTask below hold; status 1015 is reported before the installer starts.
        DownloadTask downloadTask = (DownloadTask)intent.getSerializableExtra(stringTable[10]);
        if ((downloadTask == null) || (!downloadTask.isApk()))
        {
          return;
        }ResultReporter.reportStatus(downloadTask.msgId, 1015, context);

        ApkTask apkTask = (ApkTask)downloadTask;
        Intent installIntent = new Intent();
        // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, required because startActivity is called
        // from a receiver context, not from an Activity.
        installIntent.addFlags(268435456);
        installIntent.setAction(stringTable[16]);

        // The installer gets a file URI built from apkTask.filePath, with the MIME type from entry
        // 48.
        installIntent.setDataAndType(Uri.fromFile(new File(apkTask.filePath)), stringTable[48]);
        context.startActivity(installIntent);
      }
      else if (action.startsWith(stringTable[11])) {
        // Request type 0, also the value when the extra is absent, stops here if the service is
        // already running or there is no network; any other type goes straight on to building the
        // message.
        int requestType = intent.getIntExtra(stringTable[23], 0);
        new StringBuilder(stringTable[24]).append(requestType); Logger.debug();
        if (requestType == 0) {
          if (ServiceInterface.isServiceRunning(context)) {
            Logger.info();
            return;
          }if (!IntentFactory.hasNetwork(context)) {
            Logger.info();
            return;
          }
        }

        String content = intent.getStringExtra(stringTable[4]);
        if (StringUtils.isEmpty(content)) {
          Logger.warn(stringTable[44], stringTable[9]);

          return;
        }String contentTarget = intent.getStringExtra(stringTable[27]);
        String contentSource = intent.getStringExtra(stringTable[49]);
        String contentExtra = intent.getStringExtra(stringTable[0]);

        // buildMessage takes content, extra, target, source in that order, which differs from the
        // order the extras are read above; a null result drops the broadcast.
        PushMessage pushMessage = StorageChecker.buildMessage(context, content, contentExtra, contentTarget, contentSource);
        if (pushMessage == null) {
          Logger.warn();
          return;
        }
        pushMessage.displayed = true;
        StorageChecker.saveMessage(context, pushMessage);

        // displayed is set before saving, and aborting then keeps lower-priority receivers of this
        // ordered broadcast from getting it.
        abortBroadcast();

      }
      else if (action.startsWith(stringTable[45])) {
        // When extra 39 is true this branch only shows a toast and returns, skipping the status
        // report and forwarding further down.
        if (intent.getBooleanExtra(stringTable[39], false)) {
          String title = intent.getStringExtra(stringTable[26]);
          int toastType = intent.getIntExtra(stringTable[33], -1);

          // Type -1, the value when the extra is absent, shows a plain long toast; if its view is
          // a LinearLayout whose first child is a TextView, that text becomes extra 37 when
          // non-empty, else stays the title, at 13 sp.
          if (toastType == -1) {
            String plainText = intent.getStringExtra(stringTable[37]);
            Toast plainToast = Toast.makeText(context, title, 1);
            View plainView = plainToast.getView();
            if ((plainView instanceof LinearLayout)) {
              View plainChild = ((LinearLayout)plainView).getChildAt(0);
              if ((plainChild instanceof TextView)) {
                TextView plainTextView = (TextView)plainChild;
                if (!StringUtils.isEmpty(plainText)) {
                  plainTextView.setText(plainText);
                }
                plainTextView.setTextSize(13.0F);
              }
            }
            plainToast.show();
            return;
          }if (StringUtils.isEmpty(title)) {
            return;
          }String prefix = stringTable[12];
          String firstPart = stringTable[30];
          String separator = stringTable[14];
          String secondPart = stringTable[18];
          switch (toastType) {
          case 1:
            firstPart = stringTable[32];
            separator = stringTable[14];
            secondPart = stringTable[19];

            break;
          case 2:
            firstPart = stringTable[5];
            separator = stringTable[14];
            secondPart = stringTable[1];
          }

          // The text is prefix, title, first part, separator, second part and entry 38, in that
          // order; the span offsets below depend on this layout.
          String message = new StringBuilder().append(prefix).append(title).append(firstPart).append(separator).append(secondPart).append(stringTable[38]).toString();

          SpannableStringBuilder styledMessage = new SpannableStringBuilder(message);

          // Highlight the title, the first part without its two leading characters, and the second part
          int start = prefix.length();
          int end = title.length() + start;
          // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at a span's edges is not
          // colored.
          styledMessage.setSpan(new ForegroundColorSpan(-13527041), start, end, 33);

          // Example: prefix length 2 and title length 5 color 2..7; a first part of length 6 is
          // then colored 9..13, skipping its first two characters, so it needs at least two; a
          // separator of length 1 starts the second part's span at 14.
          start = end + 2;
          end = firstPart.length() + start - 2;
          styledMessage.setSpan(new ForegroundColorSpan(-13527041), start, end, 33);

          start = end + separator.length();
          end = secondPart.length() + start;
          styledMessage.setSpan(new ForegroundColorSpan(-13527041), start, end, 33);

          // The toast is made with the title and its TextView then gets the styled text; if the
          // view is not a LinearLayout with a TextView first child, the plain title shows.
          Toast styledToast = Toast.makeText(context, title, 1);
          View styledView = styledToast.getView();
          if ((styledView instanceof LinearLayout)) {
            View styledChild = ((LinearLayout)styledView).getChildAt(0);
            if ((styledChild instanceof TextView)) {
              TextView styledTextView = (TextView)styledChild;
              styledTextView.setText(styledMessage);
              styledTextView.setTextSize(13.0F);
            }
          }
          styledToast.show();
          return;
        }
        String messageId = intent.getStringExtra(stringTable[28]);
        if (!StringUtils.isEmpty(messageId)) {
          String reportFlag = intent.getStringExtra(stringTable[25]);
          new StringBuilder(stringTable[43]).append(reportFlag); Logger.debug();
          // Status 1000 is reported for a non-empty message id unless extra 25 is present and
          // equal to the empty string; an absent flag still reports.
          if (1 != (((reportFlag != null) && ("".equals(reportFlag))) ? 1 : 0))
          {
            ResultReporter.reportStatus(messageId, 1000, context);
          }
        }
        // Forwarding copies every extra to a new intent for entry 47, adds the category from extra
        // 17 or else the package name, and sends it so that only receivers holding the permission
        // named category plus entry 2 get it; otherwise notifyFallback runs.
        if (IntentFactory.isActionAllowed(context, stringTable[47], true))
        {
          Intent forwardIntent = new Intent(stringTable[47]);
          forwardIntent.putExtras(intent.getExtras());

          String category = intent.getStringExtra(stringTable[17]);
          if (StringUtils.isEmpty(category)) {
            category = context.getPackageName();
          }
          forwardIntent.addCategory(category);

          new StringBuilder(stringTable[8]).append(category); Logger.info();

          context.sendBroadcast(forwardIntent, new StringBuilder().append(category).append(stringTable[2]).toString());
        }
        else {
          Logger.debug(stringTable[44], stringTable[42]);
          IntentFactory.notifyFallback(context);
        }
      }
      else if (action.equalsIgnoreCase(stringTable[36]))
      {
        // This branch matches its action ignoring case and needs a NetworkInfo extra under entry
        // 51; without one it logs and returns.
        NetworkInfo networkInfo = (NetworkInfo)intent.getParcelableExtra(stringTable[51]);
        if (networkInfo == null) {
          Logger.warn();
          return;
        }new StringBuilder(stringTable[20]).append(networkInfo.toString()); Logger.debug();
        // Types 2 and 3 are ConnectivityManager.TYPE_MOBILE_MMS and TYPE_MOBILE_SUPL; changes on
        // them are only logged, leaving networkAvailable and updateConnectivity untouched.
        if ((2 == networkInfo.getType()) || (3 == networkInfo.getType())) {
          Logger.debug();
        }
        else {
          // connected stays true only for the CONNECTED state without failover; failover is tested
          // first and counts as down whatever the state, and any state other than CONNECTED or
          // DISCONNECTED reports not connected without touching the service.
          boolean connected = true;
          boolean isFailover = intent.getBooleanExtra(stringTable[40], false);
          if (isFailover) {
            Logger.debug();
            TaskRunner.networkAvailable = false;

            ServiceInterface.onNetworkDown(context);
            connected = false;
          }
          else if (NetworkInfo.State.CONNECTED == networkInfo.getState()) {
            Logger.debug();

            // The service is told before networkAvailable is set, then queued downloads are
            // flushed only when DownloadService reports pending tasks.
            ServiceInterface.onNetworkUp(context);

            TaskRunner.networkAvailable = true;

            if (DownloadService.hasPendingTasks()) {
              DownloadService.flushPendingTasks(context);
            }

          }
          else if (NetworkInfo.State.DISCONNECTED == networkInfo.getState()) {
            Logger.debug();
            TaskRunner.networkAvailable = false;

            ServiceInterface.onNetworkDown(context);
            connected = false;
          }
          else {
            new StringBuilder(stringTable[50]).append(networkInfo.getState()).append(stringTable[22]); Logger.debug();
            connected = false;
          }

          // Reached on every path except the MMS and SUPL types, with the connected flag worked
          // out above.
          IntentFactory.updateConnectivity(context, connected);
        }
      }
    }
  }

  // Decodes the string table; each character is XORed with a five-value rolling key
  static
  {
    // Slots are filled one per outer pass: next starts at -1, so the default case stores slot 0
    // and sets next to 0, and case k stores slot k+1; case 50 stores slot 51, assigns the array to
    // stringTable and ends the loop.
    String[] decoded = new String[52];
    String encoded = "";
    int next = -1;
    int index = 0;
    decodeLoop:
    while (true) {
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int position = 0;
      // For a non-empty string, each pass through the decode step XORs exactly one character and
      // moves position on by one, whether decodeNow starts true or is set by the length check
      // below.
      boolean decodeNow = length <= 1;
      while (true) {
        if (decodeNow) {
          int keyIndex = position;
          while (true) {
            char current = chars[position];
            int slot = keyIndex % 5;
            // Key by slot: 0 gives 55, 1 gives 88, 2 gives 25, 3 gives 83, 4 gives 29; for example
            // the character at position 7 has slot 2 and is XORed with 25.
            chars[position] = (char) (current ^ (slot != 0 ? slot != 1 ? slot != 2 ? slot != 3 ? 29 : 83 : 25 : 88 : 55));
            keyIndex++;
            // With a non-empty array this break is always taken after one character, so keyIndex,
            // and then position, is one past the character just decoded.
            if (length != 0) {
              break;
            }
            position = length;
          }
          position = keyIndex;
          decodeNow = false;
          continue;
        }
        if (length <= position) {
          // Once position reaches the length the whole string is decoded; it is interned and
          // stored at slot index, and next decides which slot the following string fills.
          String value = new String(chars).intern();

          switch (next)
          {
          case 0:
            decoded[index] = value;
            encoded = "";
            next = 1;
            index = 2;
            continue decodeLoop;
          case 1:
            decoded[index] = value;
            encoded = "";
            next = 2;
            index = 3;
            continue decodeLoop;
          case 2:
            decoded[index] = value;
            encoded = "";
            next = 3;
            index = 4;
            continue decodeLoop;
          case 3:
            decoded[index] = value;
            encoded = "";
            next = 4;
            index = 5;
            continue decodeLoop;
          case 4:
            decoded[index] = value;
            encoded = "";
            next = 5;
            index = 6;
            continue decodeLoop;
          case 5:
            decoded[index] = value;
            encoded = "";
            next = 6;
            index = 7;
            continue decodeLoop;
          case 6:
            decoded[index] = value;
            encoded = "";
            next = 7;
            index = 8;
            continue decodeLoop;
          case 7:
            decoded[index] = value;
            encoded = "";
            next = 8;
            index = 9;
            continue decodeLoop;
          case 8:
            decoded[index] = value;
            encoded = "";
            next = 9;
            index = 10;
            continue decodeLoop;
          case 9:
            decoded[index] = value;
            encoded = "";
            next = 10;
            index = 11;
            continue decodeLoop;
          case 10:
            decoded[index] = value;
            encoded = "";
            next = 11;
            index = 12;
            continue decodeLoop;
          case 11:
            decoded[index] = value;
            encoded = "";
            next = 12;
            index = 13;
            continue decodeLoop;
          case 12:
            decoded[index] = value;
            encoded = "";
            next = 13;
            index = 14;
            continue decodeLoop;
          case 13:
            decoded[index] = value;
            encoded = "";
            next = 14;
            index = 15;
            continue decodeLoop;
          case 14:
            decoded[index] = value;
            encoded = "";
            next = 15;
            index = 16;
            continue decodeLoop;
          case 15:
            decoded[index] = value;
            encoded = "";
            next = 16;
            index = 17;
            continue decodeLoop;
          case 16:
            decoded[index] = value;
            encoded = "";
            next = 17;
            index = 18;
            continue decodeLoop;
          case 17:
            decoded[index] = value;
            encoded = "";
            next = 18;
            index = 19;
            continue decodeLoop;
          case 18:
            decoded[index] = value;
            encoded = "";
            next = 19;
            index = 20;
            continue decodeLoop;
          case 19:
            decoded[index] = value;
            encoded = "";
            next = 20;
            index = 21;
            continue decodeLoop;
          case 20:
            decoded[index] = value;
            encoded = "";
            next = 21;
            index = 22;
            continue decodeLoop;
          case 21:
            decoded[index] = value;
            encoded = "";
            next = 22;
            index = 23;
            continue decodeLoop;
          case 22:
            decoded[index] = value;
            encoded = "";
            next = 23;
            index = 24;
            continue decodeLoop;
          case 23:
            decoded[index] = value;
            encoded = "";
            next = 24;
            index = 25;
            continue decodeLoop;
          case 24:
            decoded[index] = value;
            encoded = "";
            next = 25;
            index = 26;
            continue decodeLoop;
          case 25:
            decoded[index] = value;
            encoded = "";
            next = 26;
            index = 27;
            continue decodeLoop;
          case 26:
            decoded[index] = value;
            encoded = "";
            next = 27;
            index = 28;
            continue decodeLoop;
          case 27:
            decoded[index] = value;
            encoded = "";
            next = 28;
            index = 29;
            continue decodeLoop;
          case 28:
            decoded[index] = value;
            encoded = "";
            next = 29;
            index = 30;
            continue decodeLoop;
          case 29:
            decoded[index] = value;
            encoded = "";
            next = 30;
            index = 31;
            continue decodeLoop;
          case 30:
            decoded[index] = value;
            encoded = "";
            next = 31;
            index = 32;
            continue decodeLoop;
          case 31:
            decoded[index] = value;
            encoded = "";
            next = 32;
            index = 33;
            continue decodeLoop;
          case 32:
            decoded[index] = value;
            encoded = "";
            next = 33;
            index = 34;
            continue decodeLoop;
          case 33:
            decoded[index] = value;
            encoded = "";
            next = 34;
            index = 35;
            continue decodeLoop;
          case 34:
            decoded[index] = value;
            encoded = "";
            next = 35;
            index = 36;
            continue decodeLoop;
          case 35:
            decoded[index] = value;
            encoded = "";
            next = 36;
            index = 37;
            continue decodeLoop;
          case 36:
            decoded[index] = value;
            encoded = "";
            next = 37;
            index = 38;
            continue decodeLoop;
          case 37:
            decoded[index] = value;
            encoded = "";
            next = 38;
            index = 39;
            continue decodeLoop;
          case 38:
            decoded[index] = value;
            encoded = "";
            next = 39;
            index = 40;
            continue decodeLoop;
          case 39:
            decoded[index] = value;
            encoded = "";
            next = 40;
            index = 41;
            continue decodeLoop;
          case 40:
            decoded[index] = value;
            encoded = "";
            next = 41;
            index = 42;
            continue decodeLoop;
          case 41:
            decoded[index] = value;
            encoded = "";
            next = 42;
            index = 43;
            continue decodeLoop;
          case 42:
            decoded[index] = value;
            encoded = "";
            next = 43;
            index = 44;
            continue decodeLoop;
          case 43:
            decoded[index] = value;
            encoded = "";
            next = 44;
            index = 45;
            continue decodeLoop;
          case 44:
            decoded[index] = value;
            encoded = "";
            next = 45;
            index = 46;
            continue decodeLoop;
          case 45:
            decoded[index] = value;
            encoded = "";
            next = 46;
            index = 47;
            continue decodeLoop;
          case 46:
            decoded[index] = value;
            encoded = "";
            next = 47;
            index = 48;
            continue decodeLoop;
          case 47:
            decoded[index] = value;
            encoded = "";
            next = 48;
            index = 49;
            continue decodeLoop;
          case 48:
            decoded[index] = value;
            encoded = "";
            next = 49;
            index = 50;
            continue decodeLoop;
          case 49:
            decoded[index] = value;
            encoded = "";
            next = 50;
            index = 51;
            continue decodeLoop;
          case 50:
            decoded[index] = value;
            stringTable = decoded;
            pendingData = null;
            break decodeLoop;
          default:
            decoded[index] = value;
            encoded = "";
            next = 0;
            index = 1;
            continue decodeLoop;
          }
        }
        decodeNow = true;
      }
    }
  }
}
