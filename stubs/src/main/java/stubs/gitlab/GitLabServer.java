package stubs.gitlab;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.boot.HostLauncher;

import stubs.StandInHttp;

/**
 * 替身：代替 GitLab（v4 API）的仓库文件接口，供资源备份推送与拉取（resource/backup：PushJob、PullJob，配置 isc_res_backup_git_cfg）。
 * 一个项目（ISC_GITLAB_PROJECT），访问令牌 ISC_GITLAB_TOKEN（请求头 PRIVATE-TOKEN）；文件的每次提交保存在内存中，
 * ref 可以是分支或提交ID。应答：HEAD/GET files/PATH/raw、POST（新建）、PUT（修改）files/PATH。
 */
public class GitLabServer {

    private static final String PREFIX = "/api/v4/projects/";

    /** 一次提交：分支上的一个文件的新内容 */
    static class Commit {
        /**
         * Commit IDs here are random 32-character hex strings, not the 40-character SHA-1 hashes
         * GitLab gives.
         */
        final String id = UUID.randomUUID().toString().replace("-", "");
        final String branch;
        final String path;
        final String content;

        Commit(String branch, String path, String content) {
            this.branch = branch;
            this.path = path;
            this.content = content;
        }
    }

    private final String token;
    private final String project;
    /**
     * Commits live only in memory and are lost when the process ends, unlike GitLab, which keeps
     * them in the repository.
     */
    private final List<Commit> commits = new ArrayList<Commit>();

    GitLabServer(String token, String project) {
        this.token = token;
        this.project = project;
    }

    public static HttpServer start(int port, String token, String project) throws IOException {
        return StandInHttp.serve(port, PREFIX, new GitLabServer(token, project)::handle);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(HostLauncher.setting("ISC_GITLAB_PORT", "18091"));
        start(port, HostLauncher.setting("ISC_GITLAB_TOKEN", "isc-backup-token"), HostLauncher.setting("ISC_GITLAB_PROJECT", "isc/backup"));
        System.out.println("GitLab stand-in on http://127.0.0.1:" + port);
    }

    private void handle(HttpExchange ex) throws IOException {
        // PREFIX 之后：项目ID/repository/files/文件路径[/raw]，项目ID与文件路径是 URL 编码的
        String[] parts = ex.getRequestURI().getRawPath().substring(PREFIX.length()).split("/");
        String method = ex.getRequestMethod();
        // Only this header is read; GitLab also accepts a Bearer token or a private_token query
        // parameter.
        if (!token.equals(ex.getRequestHeaders().getFirst("PRIVATE-TOKEN"))) {
            send(ex, 401, "401 Unauthorized");
        } else if (!project.equals(decode(parts[0]))) {
            send(ex, 404, "404 Project Not Found");
        } else if (parts.length < 4 || !"repository".equals(parts[1]) || !"files".equals(parts[2])) {
            send(ex, 404, "404 Not Found");
        } else if (parts.length == 5 && "raw".equals(parts[4])) {
            Commit c = find(query(ex, "ref"), decode(parts[3]));
            if (c == null) {
                send(ex, 404, "404 File Not Found");
            } else {
                ex.getResponseHeaders().set("X-Gitlab-Last-Commit-Id", c.id);
                StandInHttp.reply(ex, 200, c.content);
            }
        } else if ("POST".equals(method) || "PUT".equals(method)) {
            // commit_message and encoding are ignored, so base64 content is stored undecoded;
            // GitLab requires commit_message and decodes base64 content.
            Map<?, ?> body = (Map<?, ?>) StandInHttp.body(ex);
            String branch = (String) body.get("branch");
            String path = decode(parts[3]);
            boolean exists = find(branch, path) != null;
            if ("POST".equals(method) && exists) {
                send(ex, 400, "A file with this name already exists");
            } else if ("PUT".equals(method) && !exists) {
                send(ex, 400, "A file with this name doesn't exist");
            } else {
                synchronized (commits) {
                    commits.add(new Commit(branch, path, (String) body.get("content")));
                }
                StandInHttp.reply(ex, "POST".equals(method) ? 201 : 200, Collections.singletonMap("file_path", path));
            }
        } else {
            // GET or HEAD on files/PATH without /raw gets 405 here; GitLab answers such requests
            // with the file's metadata.
            send(ex, 405, "405 Method Not Allowed");
        }
    }

    /** 文件在 ref（分支，或提交ID：该提交时其分支上的样子）上的最后一次提交；没有则 null */
    private Commit find(String ref, String path) {
        synchronized (commits) {
            int end = commits.size();
            String branch = ref;
            for (int i = 0; i < commits.size(); i++) {
                if (commits.get(i).id.equals(ref)) {
                    end = i + 1;
                    branch = commits.get(i).branch;
                }
            }
            for (int i = end - 1; i >= 0; i--) {
                Commit c = commits.get(i);
                if (c.branch.equals(branch) && c.path.equals(path)) {
                    return c;
                }
            }
            return null;
        }
    }

    private static void send(HttpExchange ex, int code, String message) throws IOException {
        StandInHttp.reply(ex, code, Collections.singletonMap("message", message));
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        for (String kv : q == null ? new String[0] : q.split("&")) {
            if (kv.startsWith(name + "=")) {
                return decode(kv.substring(name.length() + 1));
            }
        }
        return null;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
