/*
 * Holds one address as a name plus a location text, and writes a user's whole address list into
 * the private scope of the logged-in HubUser under the key "address". save first refreshes the
 * current user from the backend. If the refreshed user is the same one, it converts the list to a
 * JSON array of name/location objects, stores it and saves the user. If the names differ, it logs
 * in again with the name and password read before the refresh and performs the same write on that
 * session. Each outcome reports once through onSaved, and the result is true only when the final
 * user save succeeds.
 */
package com.cyridor.app.model;

import android.util.Log;

import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.zenmeza.baas.android.HubUser;
import com.zenmeza.baas.android.json.JsonArray;
import com.zenmeza.baas.android.json.JsonObject;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.utils.MqttLoginUtils;

import java.io.Serializable;
import java.util.List;

/**
 * The class is Serializable, so instances can go through Java serialization together with their
 * name and address.
 */
public class PTAddress
        implements Serializable {
    private static final String Tag = "PTAddress";
    private static final String KeyAddress = "address";
    private static final String KeyAddressName = "name";
    private static final String KeyAddressLocation = "location";
    private String name;
    private String address;

    public String getName() {
        return this.name;
    }

    public void setName(String text) {
        this.name = text;
    }

    public String getAddress() {
        return this.address;
    }

    public void setAddress(String text) {
        this.address = text;
    }

    public interface SaveCallback {
        void onSaved(boolean success);
    }

    public interface GetAddressCallback {
        void onAddressesLoaded(List<PTAddress> addressList);
    }

    /**
     * Joins address and then name with no separator; the space is added only when address is null.
     * For example, "A St" and "Home" give "A StHome", null and "Home" give " Home", and both null
     * give an empty string.
     */
    public String getAddressString() {
        StringBuilder sb = new StringBuilder();
        if (this.address != null) {
            sb.append(this.address);
        }
        if (this.name != null) {
            if (sb.length() == 0) {
                sb.append(" ");
            }
            sb.append(this.name);
        }
        return sb.toString();
    }

    public static void save(final List<PTAddress> addresses, final SaveCallback callback) {
        HubUser hubUser = HubUser.current();
        // With no current user the callback gets false at once and nothing is sent.
        if (hubUser == null) {
            if (callback != null) {
                callback.onSaved(false);
            }
            return;
        }
        // The name and password are captured before the refresh so the re-login branch can use
        // them.
        final String userName = hubUser.getName();
        final String password = hubUser.getPassword();

        HubUser.current().refresh(new HubHandler<HubUser>() {
            @Override
            public void handle(final HubResult<HubUser> r) {
                Log.d(Tag, "save r=" + r.isSuccess());
                if (r.isSuccess()) {
                    HubUser result = r.value();
                    // A null cached name counts as a match; otherwise the refreshed user must
                    // carry the same name, and a mismatch switches to a fresh login.
                    if (userName == null || userName.equals(result.getName())) {
                        // Both successful paths call MqttLoginUtils.loginHxUser with the user
                        // before writing the addresses.
                        MqttLoginUtils.loginHxUser(result);
                        JsonArray array = new JsonArray();
                        // A null or empty list writes an empty array, which replaces any addresses
                        // stored before.
                        if (addresses != null && addresses.size() > 0) {
                            for (PTAddress address : addresses) {
                                JsonObject addObj = new JsonObject();
                                addObj.put(KeyAddressName, address.getName());
                                addObj.put(KeyAddressLocation, address.getAddress());
                                array.add(addObj);
                            }
                        }
                        // The scope change reaches the backend only through the save that follows.
                        result.getScope(HubUser.Scope.PRIVATE).put(KeyAddress, array);
                        result.save(new HubHandler<HubUser>() {
                            @Override
                            public void handle(HubResult<HubUser> r) {
                                if (r.isSuccess()) {
                                    Log.d(Tag, "User data has been saved");
                                    if (callback != null) {
                                        callback.onSaved(true);
                                    }
                                } else {
                                    Log.e(Tag, "save user data error" + r.error());
                                    if (callback != null) {
                                        callback.onSaved(false);
                                    }
                                    // Save failures are also passed to
                                    // TimeApplication.handleHubException after the callback.
                                    TimeApplication.handleHubException(r.error());
                                }
                            }
                        });
                    } else {
                        Log.e(Tag, "save result is error, try login again");
                        // Logs in again with the captured name and password, then repeats the same
                        // write-and-save steps on the new user.
                        HubUser.withUserName(userName).setPassword(password).login(new HubHandler<HubUser>() {

                            @Override
                            public void handle(HubResult<HubUser> r) {
                                if (r.isSuccess()) {
                                    HubUser result = r.value();
                                    MqttLoginUtils.loginHxUser(result);
                                    Log.e(Tag, "save logged user=" + result.toString());
                                    JsonArray array = new JsonArray();
                                    if (addresses != null && addresses.size() > 0) {
                                        for (PTAddress address : addresses) {
                                            JsonObject addObj = new JsonObject();
                                            addObj.put(KeyAddressName, address.getName());
                                            addObj.put(KeyAddressLocation, address.getAddress());
                                            array.add(addObj);
                                        }
                                    }
                                    result.getScope(HubUser.Scope.PRIVATE).put(KeyAddress, array);
                                    result.save(new HubHandler<HubUser>() {
                                        @Override
                                        public void handle(HubResult<HubUser> r) {
                                            if (r.isSuccess()) {
                                                Log.d(Tag, "User data has been saved");
                                                if (callback != null) {
                                                    callback.onSaved(true);
                                                }
                                            } else {
                                                Log.e(Tag, "save user data error" + r.error());
                                                if (callback != null) {
                                                    callback.onSaved(false);
                                                }
                                                TimeApplication.handleHubException(r.error());
                                            }
                                        }
                                    });
                                } else {
                                    // A failed re-login only reports false; unlike the other
                                    // failures, it is not passed to handleHubException.
                                    Log.e(Tag, "save logged error:" + r.error());
                                    if (callback != null) {
                                        callback.onSaved(false);
                                    }
                                }
                            }
                        });
                    }
                } else {
                    Log.e(Tag, "error:" + r.error());
                    if (callback != null) {
                        callback.onSaved(false);
                    }
                    // A failed refresh reports false and hands the error to handleHubException.
                    TimeApplication.handleHubException(r.error());
                }
            }
        });
    }
}
