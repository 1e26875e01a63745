package com.ixdeto.tinytab.everytrail;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Peticiones POST sincronas (los servidores las lanzan en su propio hilo). La respuesta la trata el
 * ResponseHandler dado; el de getResponseHandlerInstance manda el cuerpo al Handler bajo "RESPONSE".
 */
public class HTTPRequestHelper {

	public static final String RESPONSE = "RESPONSE";
	// Parametros "##oruxNNNnombre": se mandan como el campo "nombre", repetido
	private static final String PREFIJO_REPETIDO = "##orux";

	private final ResponseHandler<String> responseHandler;
	private final CloseableHttpClient client = HttpClients.custom()
			.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory> create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", new FabricaSSL()).build()))
			.build();
	private final List<HttpPost> enCurso = new ArrayList<HttpPost>();

	public HTTPRequestHelper(ResponseHandler<String> responseHandler) {
		this.responseHandler = responseHandler;
	}

	/**
	 * https con el SSLSocketFactory por defecto del sistema, que comprueba el certificado y el nombre
	 * del host. Sustituye al SSLConnectionSocketFactory de httpclient, que choca con las clases
	 * org.apache.http.conn.ssl antiguas que trae Android.
	 */
	private static class FabricaSSL implements LayeredConnectionSocketFactory {

		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		public Socket connectSocket(int connectTimeout, Socket sock, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			Socket socket = sock != null ? sock : createSocket(context);
			if (localAddress != null) {
				socket.bind(localAddress);
			}
			socket.connect(remoteAddress, connectTimeout);
			return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
		}

		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
			SSLParameters parametros = ssl.getSSLParameters();
			parametros.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(parametros);
			ssl.startHandshake();
			return ssl;
		}
	}

	/**
	 * Cada respuesta (o el error de una peticion no cancelada) llega al handler como un Message con
	 * el texto en el Bundle bajo "RESPONSE".
	 */
	public static ResponseHandler<String> getResponseHandlerInstance(final Handler handler) {
		return new RespuestaHandler(handler);
	}

	private static class RespuestaHandler implements ResponseHandler<String> {
		private final Handler handler;

		RespuestaHandler(Handler handler) {
			this.handler = handler;
		}

		public String handleResponse(HttpResponse response) throws IOException {
			HttpEntity entity = response.getEntity();
			String respuesta = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
			envia(respuesta);
			return respuesta;
		}

		void envia(String respuesta) {
			Message msg = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putString(RESPONSE, respuesta);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Aborta todas las peticiones en curso; de ellas no llega respuesta. El helper sigue valiendo
	 * para peticiones nuevas.
	 */
	public void cancelaTodo() {
		synchronized (enCurso) {
			for (HttpPost post : enCurso) {
				post.abort();
			}
			enCurso.clear();
		}
	}

	/**
	 * POST de formulario (application/x-www-form-urlencoded) en el charset dado, con autenticacion
	 * basica si hay usuario.
	 */
	public void performPost(String url, String user, String pass, Map<String, String> headers, Map<String, String> params,
			String charset) {
		HttpPost post = new HttpPost(url);
		List<NameValuePair> pares = new ArrayList<NameValuePair>();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				pares.add(new BasicNameValuePair(e.getKey(), e.getValue()));
			}
		}
		Charset cs = Charset.forName(charset == null ? "UTF-8" : charset);
		post.setEntity(new UrlEncodedFormEntity(pares, cs));
		ejecuta(post, user, pass, headers, cs);
	}

	/**
	 * POST multipart/form-data: los parametros van como partes de texto UTF-8 y cada fichero como una
	 * parte con su nombre de fichero y el tipo dado (application/octet-stream si es null).
	 */
	public void performPost(String url, String user, String pass, Map<String, String> headers, Map<String, String> params,
			Map<String, File> files, String fileContentType) {
		HttpPost post = new HttpPost(url);
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		ContentType texto = ContentType.create("text/plain", "UTF-8");
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				String nombre = e.getKey();
				if (nombre.startsWith(PREFIJO_REPETIDO)) {
					nombre = nombre.substring(PREFIJO_REPETIDO.length() + 3);
				}
				if (e.getValue() != null) {
					builder.addTextBody(nombre, e.getValue(), texto);
				}
			}
		}
		if (files != null) {
			ContentType tipo = fileContentType == null ? ContentType.APPLICATION_OCTET_STREAM : ContentType.create(fileContentType);
			for (Map.Entry<String, File> e : files.entrySet()) {
				builder.addBinaryBody(e.getKey(), e.getValue(), tipo, e.getValue().getName());
			}
		}
		post.setEntity(builder.build());
		ejecuta(post, user, pass, headers, Charset.forName("UTF-8"));
	}

	private void ejecuta(HttpPost post, String user, String pass, Map<String, String> headers, Charset charset) {
		if (headers != null) {
			for (Map.Entry<String, String> e : headers.entrySet()) {
				post.addHeader(e.getKey(), e.getValue());
			}
		}
		synchronized (enCurso) {
			enCurso.add(post);
		}
		try {
			if (user != null) {
				post.addHeader(new BasicScheme(charset).authenticate(new UsernamePasswordCredentials(user, pass), post, null));
			}
			client.execute(post, responseHandler);
		} catch (Exception e) {
			// Sin respuesta: se avisa con el error, salvo si la peticion se cancelo
			if (!post.isAborted() && responseHandler instanceof RespuestaHandler) {
				((RespuestaHandler) responseHandler).envia(e.toString());
			}
		} finally {
			synchronized (enCurso) {
				enCurso.remove(post);
			}
		}
	}

}
