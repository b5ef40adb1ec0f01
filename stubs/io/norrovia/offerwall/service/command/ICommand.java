// Stand-in for the NorroVia SDK's command interface, implemented by io/norrovia/offerwall/service/command/*.
package io.norrovia.offerwall.service.command;

import android.content.Context;
import org.json.JSONObject;

public interface ICommand {
    String execute(Context context, JSONObject object);
}
