/*
 * Runs a Swing window that listens on a TCP port (9999 unless the first argument gives another)
 * and relays line-based text between each client and a remote host named in the client's first
 * line. A background thread accepts clients one at a time, reads the first line, logs it in the
 * left pane, parses host and port from it, and forwards it over a new socket. Two MiddleHandler
 * threads then copy further lines in each direction, logging them in the client or server pane.
 * The socket and stream fields are overwritten for every new client, while each relay thread keeps
 * its own references.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class Proxy extends JFrame implements Runnable{
      private Thread thread=new Thread(this);
      private ServerSocket ss;
      private Socket clientSocket, serverSocket;
      private BufferedReader inFromClient, inFromServer;
      private PrintWriter outToClient, outToServer;
      /**
       * main overwrites this from the first argument before constructing Proxy, because the
       * constructor reads it when binding the listener.
       */
      private static int defaultPort=9999;
      private JTextArea textAreaFromClient=new JTextArea(), textAreaFromServer=new JTextArea();

      public static void main(String[] args) {
	      if(args.length!=0){
			  defaultPort=Integer.parseInt(args[0]);
	      }
          new Proxy();
      }

      public Proxy(){
	      addWindowListener(new WindowCloseListener(this));

	      getContentPane().setLayout(new BorderLayout());
	      JPanel panelCenter=new JPanel();
		  panelCenter.setLayout(new GridLayout(1,2));
	      panelCenter.add(new JScrollPane(textAreaFromClient));
	      panelCenter.add(new JScrollPane(textAreaFromServer));
	      getContentPane().add("Center", panelCenter);

	      JPanel panelSouth=new JPanel();
	      panelSouth.setLayout(new FlowLayout());
	      JButton tmpButton=new JButton("Clear Client");
	      tmpButton.addActionListener(new ClearClientListener());
	      panelSouth.add(tmpButton);
	      tmpButton=new JButton("Clear Server");
	      tmpButton.addActionListener(new ClearServerListener());
	      panelSouth.add(tmpButton);
	      getContentPane().add ("South", panelSouth);

	      setLocation(0, 0);
	      setSize(640, 480);
		  show();

   	      // If binding fails, the program exits with status 1, so run never starts without a
   	      // listening socket.
   	      try{
		    ss=new ServerSocket(defaultPort);
    	      }catch(IOException e ){
		    System.out.println("COULD NOT LISTEN ON PORT: "+defaultPort);
		    System.exit(1);
	      }
          thread.start();
      }

      /**
       * handleClient runs on this thread, so the next accept waits until the remote connection is
       * opened and the first line forwarded.
       */
      public void run(){
	      while(true){
    	      try {
          	    clientSocket=ss.accept();
			  } catch (IOException e) {
				System.out.println("ACCEPT FAILED");
				continue;
		      }
		      handleClient();
	      }
      }

	  private void handleClient(){
		  System.out.println("HANDLING INCOMING CLIENT REQUEST");
		  try{
		      inFromClient=new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
			  outToClient=new PrintWriter(clientSocket.getOutputStream(), true);
	  	  }catch(Exception e){
		      System.out.println("ERROR IN GETTING STREAMS FROM CLIENT SOCKET");
		  }
		  // A null first line means the client closed before sending anything, so its writer is
		  // closed and no remote host is dialled.
		  String tmp=receive(inFromClient);
		  if(tmp==null){ outToClient.close(); return; }
		  textAreaFromClient.append(tmp+"\n");
		  String addr=getAdress(tmp);
		  int port=getPort(tmp);
		  
	      try{
		  	  System.out.println("CONNECTING TO: "+addr+" AT PORT: "+port);
			  serverSocket = new Socket(addr, port);
	      }catch(UnknownHostException e){ System.out.println("UNKNOWN HOST\n"); outToClient.close(); return;
	      }catch(IOException e){ System.out.println("I/O EXCEPTION\n"); outToClient.close(); return; }
	      try{
		      inFromServer=new BufferedReader(new InputStreamReader(serverSocket.getInputStream()));
		      outToServer=new PrintWriter(serverSocket.getOutputStream(), true);
	      }catch(Exception e){
		      System.out.println("ERROR IN GETTING STREAMS FROM SERVER SOCKET");
	      }

		  // The first line was already consumed above, so it is forwarded here before the relay
		  // threads take over the remaining lines.
		  send(outToServer, tmp);

		  // Each handler holds its own stream references, so the next client overwriting the
		  // shared fields does not redirect a running relay.
		  new MiddleHandler(this, inFromClient, outToServer, textAreaFromClient);
		  new MiddleHandler(this, inFromServer, outToClient, textAreaFromServer);
	  }

	  private String receive(BufferedReader in){
		  String tmp=null;
		  try{
		  	  tmp=in.readLine();
	      }catch(Exception e){
		      System.out.println("ERROR IN RECEIVE");
		  }
		  return tmp;
	  }

	  private void send(PrintWriter out, String msg){
		  try{
		  	  out.println(msg);
	      }catch(Exception e){
		      System.out.println("ERROR IN SEND");
		  }
	  }

	  static class MiddleHandler extends Thread{
	      BufferedReader in;
	      PrintWriter out;
	      JTextArea textArea;
		  private final Proxy proxy;
		  public MiddleHandler(Proxy proxy, BufferedReader in, PrintWriter out, JTextArea textArea){
	          this.proxy = proxy;
	          this.in=in;
		      this.out=out;
		      this.textArea=textArea;
		      start();
	      }
	      public void run(){
	              try{
	                      String tmp;
					// receive returns null both at end of stream and on a read error, so either
					// one ends the loop, after which only the outgoing writer is closed.
					while((tmp=proxy.receive(in))!=null){
	                              textArea.append(tmp+"\n");
						   proxy.send(out, tmp);
	                      }
	                      out.close();
	              }catch(Exception e){
					System.out.println("CLOSING HANDLER");
	              }
	      }
	  }

	  private String getAdress(String msg){
		  String addr=msg+"/";
		  StringTokenizer tknzer=new StringTokenizer(addr, "/:");
		  if(tknzer.hasMoreTokens()){//Først ligger GET
			  tknzer.nextToken();
		  }
		  if(tknzer.hasMoreTokens()){//Nå ligger den riktige addressen
			  return tknzer.nextToken();
		  }
		  return "ERROR";
		  }

	  /**
	   * With ':' as the only delimiter, the same request gives "GET http", "//example.com" and
	   * "8080/x HTTP/1.0"; splitting the third on '/' and space yields 8080. Without a port, 80 is
	   * kept.
	   */
	  private int getPort(String msg){
		  String addrWithPort=":"+msg+":";
		  int prt=80;
		  StringTokenizer tknzer=new StringTokenizer(addrWithPort, ":");
		  if(tknzer.hasMoreTokens()){//Først ligger GET
			  tknzer.nextToken();
		  }
		  String addr="";
		  if(tknzer.hasMoreTokens()){//Nå ligger den riktige addressen
			  addr=tknzer.nextToken();
		  }
		  // A '/' at index 2 or later means a path began before the next colon, as in
		  // "//host/a:b", so that colon is not treated as a port separator.
		  if(tknzer.hasMoreTokens() && addr.indexOf('/', 2)<0){//Nå ligger den riktige porten
			  StringTokenizer tknzer2=new StringTokenizer(tknzer.nextToken(), "/ ");
			  if(tknzer2.hasMoreTokens()){
				  prt=Integer.parseInt(tknzer2.nextToken());
			  }
		  }
		  return prt;
	  }

      static class WindowCloseListener extends WindowAdapter{
	  private final Proxy proxy;
	  WindowCloseListener(Proxy proxy){
	      this.proxy = proxy;
	  }
	  /**
	   * Disposing the frame fires windowClosed, which ends the whole process with status 1.
	   */
	  public void windowClosing(WindowEvent e){
	      proxy.dispose();
	  }
	  public void windowClosed(WindowEvent e){
	      System.exit(1);
	  }
      }

  class ClearClientListener implements ActionListener{
	  public void actionPerformed(ActionEvent e){
	      textAreaFromClient.setText("");
	  }
      }

  class ClearServerListener implements ActionListener{
	  public void actionPerformed(ActionEvent e){
	      textAreaFromServer.setText("");
	  }
      }
  }
