/*
 * Fetches schedule lists from the server through HttpClient, always asking for group and user to
 * be included with count=200. The group-based and day-based lookups run only when a schedules link
 * is stored in UserPrefsOauth and UserClient reports a valid token; otherwise they answer with
 * HTTP 401. The per-user lookup skips both checks. Date windows are sent as Unix seconds, from the
 * start instant to the same instant MONTHS_IN_ADVANCE months later. Failures are not thrown; they
 * come back as a SchedulesResponse carrying at most a user message and an error-code ordinal.
 */
package com.dravetra.network;

import android.content.Context;

import com.dravetra.dto.SchedulesResponse;
import com.dravetra.dto.User;
import com.dravetra.exceptions.ErrorCodeException;
import com.dravetra.util.UserPrefsOauth;

import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class ScheduleClient {

    /**
     * Length of every date window, in months.
     */
    private static final int MONTHS_IN_ADVANCE = 3;

    private static ScheduleClient scheduleClient;

    private HttpClient httpClient;
    private Context context;

    private ScheduleClient(Context context){
        this.context = context;
        httpClient = HttpClient.getInstance(context);
    }

    /**
     * Synchronized lazy singleton; later calls only replace the stored Context.
     */
    public static synchronized ScheduleClient getClient(Context context){
        if (scheduleClient == null){
            scheduleClient = new ScheduleClient(context);
        }
        else{
            scheduleClient.setContext(context);
        }

        return scheduleClient;
    }

    public SchedulesResponse getSchedules(String groupId){
        SchedulesResponse response;

        UserPrefsOauth userPrefs = UserPrefsOauth.getUserPrefs(context);
        try {
            // The stored schedules URL is only tested for presence; the request path is built
            // here, not taken from it. Because of the && order, no token refresh is attempted when
            // the URL is empty.
            if ((StringUtils.isNotEmpty(userPrefs.getSchedulesUrl())) && (UserClient.getClient(context).refreshTokenIfNecessary())){
                // groupId is concatenated into the query as given.
                String fullUri = "schedules?" + "group=" + groupId + "&include=group,user&count=200";
                response = httpClient.httpGet(SchedulesResponse.class, fullUri);
            }
            else{
                response = new SchedulesResponse();
                response.setResponseCode(HttpURLConnection.HTTP_UNAUTHORIZED);
            }
        }
        catch (ErrorCodeException ex){
            response = new SchedulesResponse();
            response.setUserMessageDescription(ex.getUserMessage());
            response.setResponseCode(ex.getErrorCode().ordinal());
        }
        catch (Exception ex){
            response = new SchedulesResponse();
        }

        return response;
    }

    /**
     * Searches from searchDay forward over MONTHS_IN_ADVANCE months, filtering by account=mine;
     * groupId is used only when searchDay is null, through the one-argument overload.
     */
    public SchedulesResponse getSchedules(String groupId, DateTime searchDay){
        SchedulesResponse response;

        // without a search day, fall back to the group's schedules
        if (searchDay == null)
        {
            response = getSchedules(groupId);
        }
        else
        {
            UserPrefsOauth userPrefs = UserPrefsOauth.getUserPrefs(context);
            try {
                if ((StringUtils.isNotEmpty(userPrefs.getSchedulesUrl())) && (UserClient.getClient(context).refreshTokenIfNecessary())){

                    StringWriter fullUri = new StringWriter();

                    fullUri.append("schedules?account=mine&include=group,user&count=200");

                    // add filter for a min date
                    long startTime = searchDay.getMillis()/1000;
                    // URLEncoder percent-encodes the filter name so its comparison character
                    // survives in the query; the value is plain digits.
                    String filterFromName = URLEncoder.encode("date>", "UTF-8");
                    fullUri.append("&").append(filterFromName).append("=").append(String.valueOf(startTime));

                    // filter in the future
                    long endTime = searchDay.plusMonths(MONTHS_IN_ADVANCE).getMillis()/1000;
                    // The end bound comes from Joda plusMonths, which clamps a day such as the
                    // 31st to the last day of a shorter target month.
                    String filterToName = URLEncoder.encode("date<", "UTF-8");
                    fullUri.append("&").append(filterToName).append("=").append(String.valueOf(endTime));

                    response = httpClient.httpGet(SchedulesResponse.class, fullUri.toString());
                }
                else{
                    response = new SchedulesResponse();
                    response.setResponseCode(HttpURLConnection.HTTP_UNAUTHORIZED);
                }
            }
            catch (ErrorCodeException ex){
                response = new SchedulesResponse();
                response.setUserMessageDescription(ex.getUserMessage());
                response.setResponseCode(ex.getErrorCode().ordinal());
            }
            catch (Exception ex){
                response = new SchedulesResponse();
            }

        }

        return response;
    }

    /**
     * Looks up one user's schedules; a null user throws and becomes an empty response. An
     * ErrorCodeException here sets only the user message, not a response code.
     */
    public SchedulesResponse getSchedules(User user, DateTime searchDay)
    {
        SchedulesResponse response;

        try {

            StringBuilder fullUri = new StringBuilder();
            fullUri.append("schedules?user=");
            fullUri.append(user.getId());

            long startOfDay;
            long endOfMonth;
            // Without a search day, the window starts at midnight today in the default time zone.
            if (searchDay == null){
                DateTime begin = new DateTime().withTimeAtStartOfDay();
                startOfDay = begin.getMillis()/1000;
                DateTime end = begin.plusMonths(MONTHS_IN_ADVANCE);
                endOfMonth = end.getMillis()/1000;
            }
            else{
                startOfDay = searchDay.getMillis()/1000;
                endOfMonth = searchDay.plusMonths(MONTHS_IN_ADVANCE).getMillis() / 1000;
            }

            String filterFromName = URLEncoder.encode("date>", "UTF-8");
            fullUri.append("&").append(filterFromName).append("=").append(String.valueOf(startOfDay));

            String filterToName = URLEncoder.encode("date<", "UTF-8");
            fullUri.append("&").append(filterToName).append("=").append(String.valueOf(endOfMonth));

            fullUri.append("&include=group,user&count=200");

            response = httpClient.httpGet(SchedulesResponse.class, fullUri.toString());

        }
        catch (ErrorCodeException ex){
            response = new SchedulesResponse();
            response.setUserMessageDescription(ex.getUserMessage());
        }
        catch (Exception ex){
            response = new SchedulesResponse();
        }

        return response;
    }

    /**
     * Replaces only this client's Context.
     */
    public void setContext(Context context){
        this.context = context;
    }

}
