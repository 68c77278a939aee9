/*
 * Stand-in for SwiFTP's SessionThread (org.swiftp): serves one FTP control connection of the file share,
 * jailed to the shared folder, with the user and password of the share (any login when the user is empty).
 */
package org.swiftp;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.Locale;
import java.util.TimeZone;

public class SessionThread extends Thread {
    private static final int CONTROL_TIMEOUT = 10 * 60 * 1000;
    private static final int DATA_TIMEOUT = 30 * 1000;

    private final Socket socket;
    private final File rootDir;
    private final String username;
    private final String password;

    private File root;
    private Writer out;
    private String cwd = "/";
    private String user;
    private boolean loggedIn;
    private long restartOffset;
    private File renameFrom;

    private volatile ServerSocket passiveSocket;
    private volatile InetSocketAddress activeAddress;
    private volatile Socket dataSocket;

    public SessionThread(Context service, Socket socket, File rootDir, String username, String password) {
        super("File Sharing Session Thread");
        this.socket = socket;
        this.rootDir = rootDir;
        this.username = username;
        this.password = password;
    }

    @Override
    public void run() {
        try {
            root = rootDir.getCanonicalFile();
            socket.setSoTimeout(CONTROL_TIMEOUT);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            reply("220 File sharing ready");
            for (String line; (line = in.readLine()) != null;) {
                int space = line.indexOf(' ');
                String command = (space < 0 ? line : line.substring(0, space)).toUpperCase(Locale.US);
                if (!handle(command, space < 0 ? "" : line.substring(space + 1))) {
                    break;
                }
            }
        } catch (IOException e) {
            Log.d("com.draravel.fm", "FTP session ended: " + e);
        } finally {
            closeDataSocket();
            closeSocket();
        }
    }

    public void closeSocket() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    public void closeDataSocket() {
        ServerSocket passive = passiveSocket;
        Socket data = dataSocket;
        passiveSocket = null;
        activeAddress = null;
        dataSocket = null;
        try {
            if (passive != null) {
                passive.close();
            }
            if (data != null) {
                data.close();
            }
        } catch (IOException e) {
        }
    }

    // Answers one command; false ends the session.
    private boolean handle(String command, String arg) throws IOException {
        if (!loggedIn && !Arrays.asList("USER", "PASS", "QUIT", "SYST", "FEAT", "NOOP", "OPTS").contains(command)) {
            reply("530 Please login with USER and PASS");
            return true;
        }
        File file;
        if (command.equals("USER")) {
            user = arg;
            loggedIn = false;
            reply("331 Password required for " + arg);
        } else if (command.equals("PASS")) {
            if (user == null) {
                reply("503 Login with USER first");
            } else if (username.length() == 0 || username.equals(user) && password.equals(arg)) {
                loggedIn = true;
                reply("230 User logged in");
            } else {
                reply("530 Login incorrect");
            }
        } else if (command.equals("QUIT")) {
            reply("221 Goodbye");
            return false;
        } else if (command.equals("SYST")) {
            reply("215 UNIX Type: L8");
        } else if (command.equals("FEAT")) {
            reply("211-Features:\r\n MDTM\r\n SIZE\r\n REST STREAM\r\n PASV\r\n EPSV\r\n UTF8\r\n211 End");
        } else if (command.equals("NOOP")) {
            reply("200 NOOP ok");
        } else if (command.equals("OPTS")) {
            reply(arg.toUpperCase(Locale.US).startsWith("UTF8") ? "200 UTF8 is always on" : "501 Option not understood");
        } else if (command.equals("PWD") || command.equals("XPWD")) {
            reply("257 " + quote(cwd) + " is the current directory");
        } else if (command.equals("CWD") || command.equals("XCWD") || command.equals("CDUP") || command.equals("XCUP")) {
            String path = virtualPath(command.endsWith("UP") ? ".." : arg);
            if ((file = toFile(path)) != null && file.isDirectory()) {
                cwd = path;
                reply("250 Directory changed to " + path);
            } else {
                reply("550 No such directory");
            }
        } else if (command.equals("TYPE")) {
            String type = arg.toUpperCase(Locale.US);
            // TYPE A is accepted but changes nothing: every transfer goes byte for byte, whereas
            // ASCII type in FTP converts line ends to CRLF on the wire.
            reply(type.equals("A") || type.equals("A N") || type.equals("I") || type.equals("L 8") ? "200 Type set to " + arg
                    : "504 Type not supported");
        } else if (command.equals("PASV") || command.equals("EPSV")) {
            passive(command.equals("EPSV"), arg);
        } else if (command.equals("PORT")) {
            active(arg);
        } else if (command.equals("LIST") || command.equals("NLST")) {
            list(command.equals("NLST"), arg);
        } else if (command.equals("RETR")) {
            retrieve(arg);
        } else if (command.equals("STOR")) {
            store(arg);
        } else if (command.equals("REST")) {
            try {
                restartOffset = Long.parseLong(arg.trim());
                reply(restartOffset < 0 ? "501 Bad offset" : "350 Restarting at " + restartOffset);
            } catch (NumberFormatException e) {
                reply("501 Bad offset");
            }
        } else if (command.equals("DELE")) {
            reply((file = toFile(virtualPath(arg))) != null && file.isFile() && file.delete() ? "250 File deleted"
                    : "550 Could not delete the file");
        } else if (command.equals("MKD") || command.equals("XMKD")) {
            String path = virtualPath(arg);
            reply((file = toFile(path)) != null && file.mkdir() ? "257 " + quote(path) + " created"
                    : "550 Could not create the directory");
        } else if (command.equals("RMD") || command.equals("XRMD")) {
            reply((file = toFile(virtualPath(arg))) != null && !file.equals(root) && file.isDirectory() && file.delete()
                    ? "250 Directory removed" : "550 Could not remove the directory");
        } else if (command.equals("RNFR")) {
            renameFrom = (file = toFile(virtualPath(arg))) != null && !file.equals(root) && file.exists() ? file : null;
            reply(renameFrom != null ? "350 Ready for RNTO" : "550 No such file or directory");
        } else if (command.equals("RNTO")) {
            if (renameFrom == null) {
                reply("503 RNFR first");
            } else {
                file = toFile(virtualPath(arg));
                reply(file != null && !file.exists() && renameFrom.renameTo(file) ? "250 Renamed" : "553 Could not rename");
                renameFrom = null;
            }
        } else if (command.equals("SIZE")) {
            reply((file = toFile(virtualPath(arg))) != null && file.isFile() ? "213 " + file.length()
                    : "550 No such file");
        } else if (command.equals("MDTM")) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            reply((file = toFile(virtualPath(arg))) != null && file.exists()
                    ? "213 " + format.format(new Date(file.lastModified())) : "550 No such file or directory");
        } else {
            // FTP commands left out here, such as APPE, ABOR, STAT, STRU, MODE, EPRT and MLSD, all
            // get 502.
            reply("502 Command not implemented");
        }
        return true;
    }

    // PASV/EPSV: listens on the address the client reached this server at.
    private void passive(boolean extended, String arg) throws IOException {
        // EPSV ALL is only acknowledged: PORT still works after it, whereas RFC 2428 has the
        // server refuse every data setup command but EPSV from then on.
        if (extended && arg.equalsIgnoreCase("ALL")) {
            reply("200 EPSV ALL ok");
            return;
        }
        closeDataSocket();
        InetAddress address = socket.getLocalAddress();
        // Plain PASV can only carry an IPv4 address, so a session reached over IPv6 gets 425 and
        // needs EPSV; PORT likewise takes only IPv4, and there is no EPRT.
        if (!extended && !(address instanceof Inet4Address)) {
            reply("425 Use EPSV");
            return;
        }
        passiveSocket = new ServerSocket(0, 1, address);
        int port = passiveSocket.getLocalPort();
        if (extended) {
            reply("229 Entering Extended Passive Mode (|||" + port + "|)");
        } else {
            byte[] ip = address.getAddress();
            reply("227 Entering Passive Mode (" + (ip[0] & 0xff) + "," + (ip[1] & 0xff) + "," + (ip[2] & 0xff) + ","
                    + (ip[3] & 0xff) + "," + (port >> 8) + "," + (port & 0xff) + ")");
        }
    }

    // PORT h1,h2,h3,h4,p1,p2: the client listens; only its own address is accepted.
    private void active(String arg) throws IOException {
        String[] parts = arg.trim().split(",");
        try {
            if (parts.length != 6) {
                throw new NumberFormatException();
            }
            byte[] ip = new byte[4];
            for (int i = 0; i < 4; i++) {
                ip[i] = (byte) Integer.parseInt(parts[i]);
            }
            InetAddress address = InetAddress.getByAddress(ip);
            if (!address.equals(socket.getInetAddress())) {
                reply("504 PORT only to the client's own address");
                return;
            }
            closeDataSocket();
            activeAddress = new InetSocketAddress(address, Integer.parseInt(parts[4]) * 256 + Integer.parseInt(parts[5]));
            reply("200 PORT ok");
        } catch (NumberFormatException e) {
            reply("501 Bad PORT argument");
        }
    }

    // LIST/NLST [-options] [path]: "ls -l" lines, or names only; dot files only with -a.
    private void list(boolean namesOnly, String arg) throws IOException {
        String path = arg.trim();
        boolean all = false;
        while (path.startsWith("-")) {
            int space = path.indexOf(' ');
            all |= (space < 0 ? path : path.substring(0, space)).indexOf('a') >= 0;
            path = space < 0 ? "" : path.substring(space + 1).trim();
        }
        File dir = toFile(virtualPath(path));
        if (dir == null || !dir.exists()) {
            reply("550 No such file or directory");
            return;
        }
        File[] files = dir.isDirectory() ? dir.listFiles() : new File[] { dir };
        StringBuilder listing = new StringBuilder();
        for (File file : files == null ? new File[0] : files) {
            if (all || !file.getName().startsWith(".") || !dir.isDirectory()) {
                listing.append(namesOnly ? file.getName() : listLine(file)).append("\r\n");
            }
        }
        byte[] bytes = listing.toString().getBytes("UTF-8");
        Socket data = openDataSocket("Opening data connection for the file list");
        if (data != null) {
            try {
                data.getOutputStream().write(bytes);
                closeData("226 Transfer complete");
            } catch (IOException e) {
                closeData("426 Transfer aborted");
            }
        }
    }

    private static String listLine(File file) {
        long time = file.lastModified();
        boolean recent = Math.abs(System.currentTimeMillis() - time) < 180L * 24 * 60 * 60 * 1000;
        String date = new SimpleDateFormat(recent ? "MMM dd HH:mm" : "MMM dd  yyyy", Locale.US).format(new Date(time));
        return (file.isDirectory() ? "d" : "-") + (file.canRead() ? "r" : "-") + (file.canWrite() ? "w" : "-")
                + (file.isDirectory() ? "x" : "-") + "------ 1 ftp ftp " + (file.isDirectory() ? 0 : file.length()) + " "
                + date + " " + file.getName();
    }

    // RETR from the offset of a REST before it.
    private void retrieve(String arg) throws IOException {
        File file = toFile(virtualPath(arg));
        long offset = restartOffset;
        restartOffset = 0;
        if (file == null || !file.isFile() || !file.canRead()) {
            reply("550 No such file");
            return;
        }
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            Socket data = openDataSocket("Opening BINARY data connection for " + file.getName() + " (" + file.length()
                    + " bytes)");
            if (data != null) {
                try {
                    in.seek(offset);
                    OutputStream dataOut = data.getOutputStream();
                    byte[] buffer = new byte[16384];
                    for (int n; (n = in.read(buffer)) > 0;) {
                        dataOut.write(buffer, 0, n);
                    }
                    closeData("226 Transfer complete");
                } catch (IOException e) {
                    closeData("426 Transfer aborted");
                }
            }
        } finally {
            in.close();
        }
    }

    // STOR, from the offset of a REST before it (the file is cut there).
    private void store(String arg) throws IOException {
        File file = toFile(virtualPath(arg));
        long offset = restartOffset;
        restartOffset = 0;
        RandomAccessFile fileOut;
        try {
            if (file == null || file.isDirectory()) {
                throw new IOException();
            }
            fileOut = new RandomAccessFile(file, "rw");
        } catch (IOException e) {
            reply("550 Could not write the file");
            return;
        }
        try {
            Socket data = openDataSocket("Opening BINARY data connection for " + file.getName());
            if (data != null) {
                try {
                    fileOut.setLength(Math.min(offset, fileOut.length()));
                    fileOut.seek(fileOut.length());
                    InputStream dataIn = data.getInputStream();
                    byte[] buffer = new byte[16384];
                    for (int n; (n = dataIn.read(buffer)) > 0;) {
                        fileOut.write(buffer, 0, n);
                    }
                    closeData("226 Transfer complete");
                } catch (IOException e) {
                    closeData("426 Transfer aborted");
                }
            }
        } finally {
            fileOut.close();
        }
    }

    // Answers 150 and connects the data socket set up by PASV/EPSV/PORT; null after answering an error.
    private Socket openDataSocket(String message) throws IOException {
        ServerSocket passive = passiveSocket;
        InetSocketAddress active = activeAddress;
        if (passive == null && active == null) {
            reply("425 Use PORT or PASV first");
            return null;
        }
        reply("150 " + message);
        try {
            Socket data;
            if (passive != null) {
                passive.setSoTimeout(DATA_TIMEOUT);
                dataSocket = data = passive.accept();
            } else {
                dataSocket = data = new Socket();
                data.connect(active, DATA_TIMEOUT);
            }
            return data;
        } catch (IOException e) {
            closeData("425 Could not open the data connection");
            return null;
        }
    }

    private void closeData(String answer) throws IOException {
        closeDataSocket();
        reply(answer);
    }

    // The absolute path of arg in the shared folder's tree, with "." and ".." worked out (never above "/").
    private String virtualPath(String arg) {
        Deque<String> parts = new ArrayDeque<String>();
        for (String part : ((arg.startsWith("/") ? "" : cwd + "/") + arg).split("/")) {
            if (part.equals("..")) {
                parts.pollLast();
            } else if (part.length() > 0 && !part.equals(".")) {
                parts.addLast(part);
            }
        }
        StringBuilder path = new StringBuilder();
        for (String part : parts) {
            path.append('/').append(part);
        }
        return path.length() == 0 ? "/" : path.toString();
    }

    // The file at a virtual path, or null when it (links followed) lies outside the shared folder.
    private File toFile(String path) throws IOException {
        File file = new File(root, path);
        File canonical = file.getCanonicalFile();
        return canonical.equals(root) || canonical.getPath().startsWith(root.getPath().endsWith(File.separator)
                ? root.getPath() : root.getPath() + File.separator) ? file : null;
    }

    private static String quote(String path) {
        return "\"" + path.replace("\"", "\"\"") + "\"";
    }

    private void reply(String answer) throws IOException {
        out.write(answer + "\r\n");
        out.flush();
    }
}
