import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Stand-in for the Gamarama SDK client and its online service, which are outside code that cannot be had.
 * No server is contacted (the URL is kept unused): the service's work is done here. It keeps accounts with
 * passwords and each player's best score per leaderboard in the record store "gamarama<gameId>", and answers
 * ranks and top lists from them.
 * Every request runs on its own thread and answers the listener as the network client would:
 * sendLeftSoftKey(code) on success, sendRightSoftKey(code) on a refusal (getResult() says why),
 * sendBack() when the store cannot be opened. Codes: 1 registered, 3 logged in, 12 score taken,
 * 17 the player's rows, 19 top list.
 */
public class GamaramaClient implements Runnable {
	public SaveMenuController listener;

	private String store;
	private int request;
	private String name;
	private String password;
	private int board;
	private int from;
	private int count;
	private int score;
	// logged-in player, null when nobody is
	private String user;
	private String result = "Ok";

	// the last answer: rows of a leaderboard starting at rank first + 1
	private int first;
	private Vector rowNames = new Vector();
	private Vector rowScores = new Vector();

	// the service's data: accounts, and the best scores of all boards in rank order
	private Vector accounts;
	private Vector passwords;
	private Vector boards;
	private Vector players;
	private Vector scores;

	public GamaramaClient(String url, int version, int gameId) {
		store = "gamarama" + gameId;
	}

	public void sendRegistration(String name, long flags, String password) {
		this.name = name;
		this.password = password;
		start(1);
	}

	public void sendCredentials(String name, String password) {
		this.name = name;
		this.password = password;
		start(3);
	}

	public void fetchTopScores(int board, int from, int count) {
		this.board = board;
		this.from = from;
		this.count = count;
		start(19);
	}

	public void fetchScores(int board, int count) {
		this.board = board;
		this.count = count;
		start(17);
	}

	public void fetchRank(int board, int score) {
		this.board = board;
		this.score = score;
		start(12);
	}

	public String getName(int index) {
		return index < rowNames.size() ? (String) rowNames.elementAt(index) : null;
	}

	public int getScore(int index) {
		return index < rowScores.size() ? ((Integer) rowScores.elementAt(index)).intValue() : 0;
	}

	// rank of the answer's row index (1 = best)
	public int getRankOffset(int index) {
		return first + index + 1;
	}

	public String getResult() {
		return result;
	}

	private void start(int code) {
		request = code;
		new Thread(this).start();
	}

	public synchronized void run() {
		int code = request;
		result = "Ok";
		rowNames.removeAllElements();
		rowScores.removeAllElements();
		try {
			RecordStore rs = RecordStore.openRecordStore(store, true);
			try {
				load(rs);
				serve(code);
				if (code == 1 || code == 12) {
					save(rs);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			listener.sendBack();
			return;
		}
		if (result.equals("Ok")) {
			listener.sendLeftSoftKey((short) code);
		} else {
			listener.sendRightSoftKey((short) code);
		}
	}

	private void serve(int code) {
		int a = find(accounts, name);
		switch (code) {
		case 1:
			user = null;
			if (a != -1) {
				result = "DuplicateLogin";
			} else {
				accounts.addElement(name);
				passwords.addElement(password);
				user = name;
			}
			break;
		case 3:
			user = null;
			if (a == -1) {
				result = "LoginNotFound";
			} else if (!passwords.elementAt(a).equals(password)) {
				result = "InvalidPassword";
			} else {
				user = (String) accounts.elementAt(a);
			}
			break;
		case 12:
			if (user == null) {
				result = "LoginNotFound";
				break;
			}
			int e = entry(user);
			if (e != -1) {
				if (((Integer) scores.elementAt(e)).intValue() >= score) {
					break;
				}
				boards.removeElementAt(e);
				players.removeElementAt(e);
				scores.removeElementAt(e);
			}
			// after the equal scores: who got there first stays ahead
			int i = 0;
			while (i < scores.size() && ((Integer) scores.elementAt(i)).intValue() >= score) {
				i++;
			}
			boards.insertElementAt(new Integer(board), i);
			players.insertElementAt(user, i);
			scores.insertElementAt(new Integer(score), i);
			break;
		case 17:
		case 19:
			Vector list = new Vector();
			for (int j = 0; j < scores.size(); j++) {
				if (((Integer) boards.elementAt(j)).intValue() == board) {
					list.addElement(new Integer(j));
				}
			}
			if (code == 19) {
				first = from;
			} else if (user == null) {
				result = "LoginNotFound";
				break;
			} else {
				// a window of count rows around the player's own
				first = list.indexOf(new Integer(entry(user)));
				if (first == -1) {
					break;
				}
				first = Math.max(0, Math.min(first - count / 2, list.size() - count));
			}
			for (int j = first; j < list.size() && j < first + count; j++) {
				int k = ((Integer) list.elementAt(j)).intValue();
				rowNames.addElement(players.elementAt(k));
				rowScores.addElement(scores.elementAt(k));
			}
			break;
		}
	}

	// index of the player's entry on the requested board
	private int entry(String player) {
		for (int i = 0; i < players.size(); i++) {
			if (((Integer) boards.elementAt(i)).intValue() == board && player.equals(players.elementAt(i))) {
				return i;
			}
		}
		return -1;
	}

	// names are matched regardless of case, as the game compares its profiles
	private static int find(Vector names, String s) {
		for (int i = 0; s != null && i < names.size(); i++) {
			if (s.toLowerCase().equals(((String) names.elementAt(i)).toLowerCase())) {
				return i;
			}
		}
		return -1;
	}

	private void load(RecordStore rs) throws Exception {
		accounts = new Vector();
		passwords = new Vector();
		boards = new Vector();
		players = new Vector();
		scores = new Vector();
		if (rs.getNumRecords() == 0) {
			return;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		for (int n = in.readInt(); n > 0; n--) {
			accounts.addElement(in.readUTF());
			passwords.addElement(in.readUTF());
		}
		for (int n = in.readInt(); n > 0; n--) {
			boards.addElement(new Integer(in.readInt()));
			players.addElement(in.readUTF());
			scores.addElement(new Integer(in.readInt()));
		}
	}

	private void save(RecordStore rs) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(accounts.size());
		for (int i = 0; i < accounts.size(); i++) {
			out.writeUTF((String) accounts.elementAt(i));
			out.writeUTF((String) passwords.elementAt(i));
		}
		out.writeInt(scores.size());
		for (int i = 0; i < scores.size(); i++) {
			out.writeInt(((Integer) boards.elementAt(i)).intValue());
			out.writeUTF((String) players.elementAt(i));
			out.writeInt(((Integer) scores.elementAt(i)).intValue());
		}
		byte[] data = bytes.toByteArray();
		if (rs.getNumRecords() == 0) {
			rs.addRecord(data, 0, data.length);
		} else {
			rs.setRecord(1, data, 0, data.length);
		}
	}
}
