/*
 * Stand-in for the app's API server (app.example and api.example), for tests and tries on this machine.
 * In-memory state, seeded below with a few companies, their departments, staff, application types and
 * approval flows; every answer is computed from that state and the request.
 * The SMS gateway behind send-code03 is a stand-in as well: it prints the code it would send.
 *
 * Start: java stubs/ApiServer.java   (listens on 127.0.0.1:80; stubs/hosts points the names here)
 * Answers: {"status":1,"message":"...","result":...} on success, {"status":0,"message":"..."} otherwise.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ApiServer {

	static class Fail extends RuntimeException {
		Fail(String message) {
			super(message);
		}
	}

	public static class Company {
		String id, name, invite;
		Map<String, String> departs = new LinkedHashMap<>(), types = new LinkedHashMap<>();
		Map<String, String[]> staff = new LinkedHashMap<>(); // id -> name, depart id, position
		public Map<String, Node> nodes = new LinkedHashMap<>();
	}

	static class Node {
		String name;
		List<String> approvers, notice, departs, types;
	}

	public static final Map<String, Company> companies = new HashMap<>();
	public static final Map<String, String[]> users = new HashMap<>(); // id -> mobile, name, password
	public static final List<String[]> applications = Collections.synchronizedList(new ArrayList<>()); // user id, company id
	public static final Map<String, String> codes = new HashMap<>(); // mobile -> code sent
	static final SecureRandom random = new SecureRandom();
	static int nextUserId = 600;

	static {
		company("1001", "星河科技", null, "1:行政部,2:技术部,3:财务部", "1:请假,2:报销,3:出差",
				"11:张伟:1:主管,12:李娜:2:工程师,13:王强:3:会计,14:赵敏:2:经理");
		node("1001", "21", "请假审批", "11,14", "12", "1,2", "1");
		node("1001", "22", "报销审批", "13", "", "3", "2,3");
		node("1001", "23", "出差审批", "", "", "", "3");
		node("1001", "24", "采购审批", "11", "", "2", "");
		node("1001", "25", "用章审批", "11", "", "1", "1");
		node("1001", "26", "加班审批", "14", "", "2", "1");
		node("1001", "27", "外出审批", "12", "", "2", "3");
		company("1002", "远航物流", "8888", "4:运营部", "1:请假", "31:陈晨:4:专员");
		node("1002", "41", "请假审批", "31", "", "4", "1");
		users.put("501", new String[] {"13912345678", "刘洋", "Abc123"});
	}

	static void company(String id, String name, String invite, String departs, String types, String staff) {
		Company c = new Company();
		c.id = id;
		c.name = name;
		c.invite = invite;
		for (String d : departs.split(",")) c.departs.put(d.split(":")[0], d.split(":")[1]);
		for (String t : types.split(",")) c.types.put(t.split(":")[0], t.split(":")[1]);
		for (String s : staff.split(",")) c.staff.put(s.split(":")[0], Arrays.copyOfRange(s.split(":"), 1, 4));
		companies.put(id, c);
	}

	static void node(String companyId, String id, String name, String approvers, String notice, String departs,
			String types) {
		Node n = new Node();
		n.name = name;
		n.approvers = ids(approvers);
		n.notice = ids(notice);
		n.departs = ids(departs);
		n.types = ids(types);
		companies.get(companyId).nodes.put(id, n);
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("stub API server on http://127.0.0.1:80 (app.example, api.example)");
	}

	/** Listens on loopback port 80; throws BindException when something listens there already. */
	public static void start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", ApiServer::handle);
		server.start();
	}

	static void handle(HttpExchange ex) throws IOException {
		Map<String, Object> answer;
		try {
			answer = route(ex.getRequestURI().getPath(), params(ex));
		} catch (Fail f) {
			answer = map("status", 0, "message", f.getMessage());
		}
		byte[] body = json(answer).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Query string and form body, both as the app sends them. */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (query != null && ("&" + query).contains("&password=")) throw new Fail("密码不得放在网址中");
		Map<String, String> p = new HashMap<>();
		for (String pair : (query == null ? "" : query).concat("&").concat(body).split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				p.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
			}
		}
		return p;
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static synchronized Map<String, Object> route(String path, Map<String, String> p) {
		switch (path) {
			case "/apis/user/search":
				return ok("", map("shot_name", company(p.get("id")).name));
			case "/apis/common/join-team": {
				if (!users.containsKey(p.get("userid"))) throw new Fail("用户不存在");
				Company c = company(p.get("companyid"));
				checkInvite(c, p.get("invitecode"));
				applications.add(new String[] {p.get("userid"), c.id});
				return ok("申请已提交，请等待团队审核", "");
			}
			case "/apis/message/send-code03": {
				String mobile = p.getOrDefault("mobile", "");
				if (!sign(p.get("timestamp"), mobile).equals(p.get("sign"))) throw new Fail("签名错误");
				if (!mobile.matches("^1[34578]\\d{9}$")) throw new Fail("手机号码格式有误");
				String code = String.format("%06d", random.nextInt(1000000));
				codes.put(mobile, code);
				System.out.println("[SMS stand-in] to " + mobile + ": 验证码 " + code);
				return ok("验证码已发送", "");
			}
			case "/apis/user/add-team": {
				String mobile = p.get("mobile");
				Company c = company(p.get("company_id"));
				if (codes.get(mobile) == null || !codes.get(mobile).equals(p.get("code"))) throw new Fail("验证码不正确");
				for (String[] u : users.values()) {
					if (u[0].equals(mobile)) throw new Fail("该手机号已注册");
				}
				checkInvite(c, p.get("invitecode"));
				codes.remove(mobile);
				String id = String.valueOf(nextUserId++);
				users.put(id, new String[] {mobile, p.get("name"), p.get("password")});
				applications.add(new String[] {id, c.id});
				return ok("注册成功，请等待团队审核", map("id", id));
			}
			default:
				return flow(path.substring(path.lastIndexOf('/') + 1), company(p.get("company_id")), p);
		}
	}

	/** /apis/examination-node/... */
	static Map<String, Object> flow(String api, Company c, Map<String, String> p) {
		switch (api) {
			case "bill-type-list":
				return ok("", rows(c.types, (id, name) -> map("name", name, "type", id)));
			case "depart-list":
				return ok("", rows(c.departs, (id, name) -> map("id", id, "name", name)));
			case "staff-list":
				return ok("", rows(c.staff, (id, s) -> map("id", id, "name", s[0], "depart", c.departs.get(s[1]),
						"position", s[2])));
		}
		Node n = c.nodes.get(p.get("node_name_id"));
		if (n == null) throw new Fail("流程不存在");
		switch (api) {
			case "node-detail":
				return ok("", map("node_name", n.name,
						"buzhou", names(n.approvers, id -> c.staff.get(id)[0], " → "),
						"buzhou_id", String.join(",", n.approvers),
						"tips", names(n.notice, id -> c.staff.get(id)[0], ","),
						"departs", names(n.departs, c.departs::get, ","),
						"bill_types", names(n.types, c.types::get, ","),
						"departs_id", String.join(",", n.departs),
						"zhihui_id", String.join(",", n.notice),
						"bill_types_id", String.join(",", n.types)));
			case "modify-node":
				n.departs = known(p.get("departments"), c.departs);
				n.notice = known(p.get("zhihui_id"), c.staff);
				n.types = known(p.get("types"), c.types);
				return ok("保存成功", "");
			case "modify-node-name":
				if (p.getOrDefault("node_name", "").trim().isEmpty()) throw new Fail("流程名称不能为空");
				n.name = p.get("node_name").trim();
				return ok("保存成功", "");
			case "modify-buzhou":
				n.approvers = known(p.get("ids"), c.staff);
				return ok("保存成功", "");
			case "delete-node-name":
				c.nodes.remove(p.get("node_name_id"));
				return ok("删除成功", "");
			default:
				throw new Fail("接口不存在");
		}
	}

	static Company company(String id) {
		Company c = id == null ? null : companies.get(id);
		if (c == null) throw new Fail("团队不存在");
		return c;
	}

	static void checkInvite(Company c, String invite) {
		if (c.invite != null && !c.invite.equals(invite)) throw new Fail("邀请码不正确");
	}

	/** The app's SmsUtil.Sign: md5(phone + timestamp + key), lower-case hex. */
	static String sign(String timestamp, String phone) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5")
					.digest((phone + timestamp + "officeeight-sms").getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, md5));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static List<String> ids(String joined) {
		List<String> ids = new ArrayList<>();
		for (String id : (joined == null ? "" : joined).split(",")) {
			if (!id.trim().isEmpty()) ids.add(id.trim());
		}
		return ids;
	}

	/** The ids that the company knows, in the order given. */
	static List<String> known(String joined, Map<String, ?> known) {
		List<String> ids = ids(joined);
		ids.retainAll(known.keySet());
		return ids;
	}

	static String names(List<String> ids, Function<String, String> name, String separator) {
		return ids.stream().map(name).collect(Collectors.joining(separator));
	}

	static <V> List<Object> rows(Map<String, V> source, BiFunction<String, V, Object> row) {
		List<Object> rows = new ArrayList<>();
		source.forEach((id, value) -> rows.add(row.apply(id, value)));
		return rows;
	}

	static Map<String, Object> ok(String message, Object result) {
		return map("status", 1, "message", message, "result", result);
	}

	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	static String json(Object o) {
		if (o instanceof Map) {
			StringJoiner j = new StringJoiner(",", "{", "}");
			((Map<?, ?>) o).forEach((k, v) -> j.add(json(k) + ":" + json(v)));
			return j.toString();
		}
		if (o instanceof List) {
			StringJoiner j = new StringJoiner(",", "[", "]");
			for (Object v : (List<?>) o) j.add(json(v));
			return j.toString();
		}
		if (o instanceof Number) return o.toString();
		return "\"" + String.valueOf(o).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}
}
