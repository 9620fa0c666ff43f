package com.jalronex.widget.frandroid;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 
 * A widget to display Frandroid RSS feed.
 *
 */
public class FrandroidWidget extends AppWidgetProvider {

	// Le TAG pour pouvoir display dans le Log
	static final String TAG = "FRANDROID_WIDGET";
	// FRANDROID
	static final String FRANDROID_URL = "http://feeds2.feedburner.com/Frandroid";
	
	/**
	 * This state is static so the provider, the service and the timer thread all see the same news
	 * list and position.
	 */
	static Context mContext;
	// Flag pour savoir si le thread principal déclenché par AlarmManger est en cours d'éxécution
	static boolean mRefreshRunning = false;
	// Flag pour savoir si la fonction de rotation des news est en cours « TimerTask »
	static boolean mFlickerRunning = false;
	// Contient les différentes news
	static ArrayList<FrandroidInfo> mArrayInfo = new ArrayList<FrandroidInfo>();
	// Et la position courante
	static int mCurrentPosition = 0;
	// Contient le résultat de l'appel du flux RSS
	public static String mContent;
	// Le timer pour la rotation des infos <item></item>
	public static Timer timerChange = new Timer();
	// Ces deux strings contiennent les actions en rapport avec les boutons suivants et précédents
	// pour le changement manuel de la news displayée
	public static final String GOPREVIOUS = "Previous";
	public static final String GONEXT = "Next";
	// La tash effectuant la rotation
	public static TimerTask taskChange;
	
	int mWidgetId = -1;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) 
	{
		// On lance le service thread qui récupère les infos de Frandroid
		context.startService(new Intent(context, RetrieveData.class));
	}

	// Récupère le contenu brut du flux RSS
	public static String getContentFromFrandroid()
	{
		StringBuffer content = new StringBuffer("");	
		DefaultHttpClient httpclient = new DefaultHttpClient();

		// The system property "frandroid.url", when set, replaces the default feed address.
		HttpGet httpget = new HttpGet(System.getProperty("frandroid.url", FRANDROID_URL));
		try{
			HttpResponse response = httpclient.execute(httpget);

			// On obtient le contenu du flux XML dans content sous forme de StringBuffer
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				BufferedReader buf = new BufferedReader(new InputStreamReader(entity.getContent(),"UTF-8"));
				String strTmp = null;
				// readLine drops the line breaks, so the lines are joined with no separator.
				while(null !=(strTmp=buf.readLine())){
				  content.append(strTmp);
				}
				buf.close();
			}
		}catch(ClientProtocolException cpe){
			Log.e(TAG,"ClientProtocolException retrieveInfo:"+cpe);
		}catch(IOException ioe){
			Log.e(TAG,"IOException retrieveInfo:"+ioe);
		}
		// On a network error this returns the text read so far, or "" if nothing was read, never
		// null.
		return content.toString();
	}

	public static class RetrieveData extends Service implements Runnable
	{
		public void refreshFeeds(Context c){
			// The position goes back to the first news before the new list is filled.
			mCurrentPosition = 0;
			// On réinitialise le flux de news
			mContent = getContentFromFrandroid();
			// On obtient le contexte
			mContext = c;
			try {
				if (mContent != null){
					StringReader sr = new StringReader(mContent);

					InputSource is = new InputSource(sr);
					is.setEncoding("UTF-8");
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					// Empty or cut-off content makes parse throw a SAXException, which is only
					// logged, so the list stays empty.
					Document doc = builder.parse(is);
					doc.normalize();

					// On obtient tous les <item></item> du XML
					NodeList entree = doc.getElementsByTagName(FrandroidInfo.KEY_ITEM);

					// On crée un tableau des 5 derniers <item></item>
					for (int i=0; i< 5 && i < entree.getLength(); i++){
						// Et on ajoute un à un les <item></item> au tableau
						Node node = entree.item(i);
						FrandroidInfo fri = new FrandroidInfo(node.getChildNodes());
						// This appends to the list, which does not grow across refreshes only
						// because onStart replaces it before each one.
						mArrayInfo.add(fri);
					}

					// Si la fonction de rotation des news n'est pas lancée alors
					if (!mFlickerRunning){
						// A cancelled Timer cannot be scheduled again, so a fresh one is created
						// each time.
						timerChange = new Timer();
						// The first rotation runs at once, then every MAJ_INTERVAL (10 s).
						timerChange.scheduleAtFixedRate(taskChange = new TimerTask() 
						{
							public void run() 
							{
								// 10 is a marker meaning "timer tick", not a position.
								updateWidgetView( 10 );
							}
						}, 0, RetrieveData.MAJ_INTERVAL);

						mFlickerRunning = true;
					}				
				}
			}
			catch (ParserConfigurationException parserException) {
				Log.e(TAG,"parseXMLStream:parserConfigurationException"+parserException.getMessage());
			}
			catch (IOException ioe) {
				Log.e(TAG, "parseXMLStream:IOException"+ioe.getMessage());
			}
			catch (SAXException saxe)
			{
				Log.e(TAG,"parseXMLStream:SAXException"+saxe.getMessage());
			}
		}

		// RemoteViews référencés dans mon layout
		public void updateWidgetView(int i )
		{
			if (mArrayInfo != null && !mArrayInfo.isEmpty())
			{
				// Si i = 10 cela veut dire qu'il s'agit du TimerTask
				// donc on l'incrémente dans les limites de mArrayInfo (5 éléments max)
				// et si on dépasse le dernier élément on revient à 0
				if ( i==10 )
				{
					mCurrentPosition++;
					if (mCurrentPosition > mArrayInfo.size()-1) mCurrentPosition = 0;
				} else
				{
					// Sinon on revient à la fin si on est à -1 et au début si on dépasse le dernier élément
					if (i < 0) 	mCurrentPosition = mArrayInfo.size()-1;
					if (i > mArrayInfo.size()-1)	mCurrentPosition = 0;
					// Manual navigation stops the automatic rotation until the next refresh starts
					// a new timer.
					timerChange.cancel(); // Et on arrête le timer TimerTask
				}
				// On crée une variable de type FrandroidInfo pour y stocker le FrandroidInfo courant
				FrandroidInfo fri = mArrayInfo.get(mCurrentPosition);
				
				// On crée notre vue distante à partir du layout feed.xml
				RemoteViews contentView = new RemoteViews(mContext.getPackageName(),R.layout.feed);
				// Et on insert le titre et la description au bon endroit
				contentView.setTextViewText(R.id.titreFeed, (mCurrentPosition+1)+"-"+fri.titre);
				contentView.setTextViewText(R.id.descFeed, fri.description);
				
				//////////////////////////
				// CONFIG POUR LA DESCRIPTION
				// Si on clique sur la description on ouvre la news dans une nouvelle fenetre du navigateur
				Intent defineIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fri.lien));
				// The browser intent carries the news link as its data.
				PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, defineIntent, 0);
				contentView.setOnClickPendingIntent(R.id.descFeed, pendingIntent);
				
				/////////////////////
				// CONFIG POUR LE BOUTON PREVIOUS
				Intent refreshIntentPrevious = new Intent();
				refreshIntentPrevious.setAction(GOPREVIOUS);
				// On définit la classe dans laquelle on lance l'intent : ici c'est un <Service></Service>
				refreshIntentPrevious.setClass(this, RetrieveData.class);
				// Previous and Next use the same request code and class, and differ only by
				// action, which is enough for the system to keep two separate PendingIntents.
				PendingIntent pendingIntentPrevious = PendingIntent.getService(this, 0, refreshIntentPrevious, 0 );
				contentView.setOnClickPendingIntent(R.id.btnprevious, pendingIntentPrevious); 

				/////////////////////
				// CONFIG POUR LE BOUTON NEXT
				Intent refreshIntentNext = new Intent();
				refreshIntentNext.setAction(GONEXT);
				refreshIntentNext.setClass(this, RetrieveData.class);
				PendingIntent pendingIntentNext = PendingIntent.getService(this, 0, refreshIntentNext, 0 );
				contentView.setOnClickPendingIntent(R.id.btnnext, pendingIntentNext); 

				// On obtient le nom de classe
				ComponentName thisWidget = new ComponentName(this, FrandroidWidget.class);
				AppWidgetManager manager = AppWidgetManager.getInstance(this);
				// On force la mise à jour avec notre vue (layout feed)
				manager.updateAppWidget(thisWidget, contentView);
			}
		}

		/**
		 * Button presses and refreshes all arrive here, sorted by the intent action.
		 */
		@Override
		public void onStart(Intent intent, int startId) 
		{	
			// Si on a cliqué sur PREVIOUS = on décrémente la mCurrentPosition
			if (GOPREVIOUS.equals(intent.getAction())) 	// Vers la news précédente
			{
				mCurrentPosition--;
				updateWidgetView(mCurrentPosition);
			} else if (GONEXT.equals(intent.getAction()))	// Si on a cliqué sur NEXT = on incrémente mCurrentPosition
			{		
				mCurrentPosition++;
				updateWidgetView(mCurrentPosition); // Et on met le widget à jour

			} else {									// si l'action n'est ni Next ni Previous - c'est un rafraîchissement
				// Réinitialise le tableau des news
				mArrayInfo = new ArrayList<FrandroidInfo>();
				// Arrête la fontion de rotation des news (TASK)
				mFlickerRunning = false;
				// The rotation timer is cancelled here, and refreshFeeds starts a new one once the
				// feed is parsed.
				timerChange.cancel();
				
				// Only one download thread runs at a time, and run() clears the flag when it
				// finishes.
				if (!mRefreshRunning) 
				{
						mRefreshRunning = true;
						new Thread( this ).start();
				}
			}
		}

		@Override
		public IBinder onBind(Intent intent) 
		{
			// On ne bind pas par défaut
			return null;
		}

		// Temps en millisecondes entre les rotations de news
		public static final long MAJ_INTERVAL = 10000;

		/**
		 * The next alarm is set before the download, so the schedule holds even when the fetch
		 * fails.
		 */
		@Override
		public void run() 
		{	
			// Heure actuelle
			long nextLaunch = System.currentTimeMillis();
			// Et on détermine l'heure à laquelle le thread main sera relancé (heure actuelle + la préférence de l'utilisateur pour la RefreshRate)
			nextLaunch = nextLaunch + FrandroidWidgetConfActivity.getRefreshRateUserPeference(this);

			// Définition d'un intent permettant d'appeler la classe RetrieveData.class
			Intent updateIntent = new Intent();
			updateIntent.setClass(RetrieveData.this, RetrieveData.class);
			// On déclare un PendingIntent qui permet d'appeler l'intent depuis une autre classe
			PendingIntent pendingIntent = PendingIntent.getService( RetrieveData.this, 0, updateIntent, 0 );
			// On défini un AlarmManger avec un paramètre de type INTENT permettant de réeffectuer l'opération après nextLaunch
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// Setting an alarm for the same PendingIntent replaces the previous one, and
			// RTC_WAKEUP wakes the device, so with the default rate the next refresh runs 120000
			// ms (2 min) later.
			alarmManager.set(AlarmManager.RTC_WAKEUP, nextLaunch, pendingIntent);

			refreshFeeds( this ); 	// Fonction qui récupère le XML du serveur et simplifie la ligne de temps
									// pour n'avoir au final qu'un couple lien/titre/description pour chaque news

			// On définit mRefresh à false pour pouvoir ensuite voir si l'on est
			// déjà en train d'éxécuter le thread ou non
			mRefreshRunning = false;

			AppWidgetManager widgetManager = AppWidgetManager.getInstance( this );
			ComponentName thisWidget = new ComponentName( this, FrandroidWidget.class );
	        // mContext was set by refreshFeeds just above; until that has run once, button presses
	        // find an empty list and updateWidgetView returns early.
	        RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.layoutmessage);
	        widgetManager.updateAppWidget( thisWidget, views ); // Update du widget

			// On arrête définitivement la classe Service "RetrieveData"
			stopSelf();
		}		
	} 
}
