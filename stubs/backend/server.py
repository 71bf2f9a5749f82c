"""Stand-in for the lottery's PHP backend, which is not part of this code.

A small HTTP server on 127.0.0.1 serving the endpoints the app calls under /backend/, from an
in-memory SQLite database seeded at start from seed.sql beside this file. GET reads the query,
POST the form body; replies are {"status": "success", ...} or {"status": "error", "message": ...}.
Run: python3 stubs/backend/server.py [port]   (default 8088)
"""
import json
import os
import sqlite3
import sys
from datetime import datetime
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qsl, urlparse

db = sqlite3.connect(':memory:')
db.row_factory = sqlite3.Row
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'seed.sql'), encoding='utf-8') as f:
    db.executescript(f.read())

VOUCHERS = """SELECT v.id, v.sub_user_id, v.parent_user_id, v.voucher_no, v.created_at, s.username AS sub_user_name,
  (SELECT COALESCE(SUM(amount), 0) FROM voucher_items WHERE voucher_id = v.id) AS total_amount,
  (SELECT COUNT(*) FROM voucher_items WHERE voucher_id = v.id) AS item_count
  FROM vouchers v JOIN sub_users s ON s.id = v.sub_user_id WHERE """


class Refused(Exception):
    pass


def rows(sql, *args):
    return [dict(r) for r in db.execute(sql, args)]


def found(sql, *args):
    row = db.execute(sql, args).fetchone()
    if row is None:
        raise Refused('not found')
    return dict(row)


def session_filter(p, sql, args):
    """Narrows sql to the session asked for, if any."""
    if p.get('session_id'):
        return sql + ' AND v.session_id = ?', args + [p['session_id']]
    return sql, args


def search_vouchers(p):
    like = '%' + p.get('search', '') + '%'
    sql, args = session_filter(p, VOUCHERS + 'v.parent_user_id = ? AND s.username LIKE ?', [p['parent_user_id'], like])
    data = rows(sql + ' ORDER BY v.created_at DESC', *args)
    users = rows('SELECT id, username FROM sub_users WHERE parent_user_id = ? AND username LIKE ?', p['parent_user_id'], like)
    return {'data': data, 'total_amount': sum(v['total_amount'] for v in data), 'matched_users': users}


def get_vouchers(p):
    sql, args = session_filter(p, VOUCHERS + 'v.sub_user_id = ?', [p['sub_user_id']])
    return {'data': rows(sql + ' ORDER BY v.created_at DESC', *args)}


def delete_voucher(p):
    found('SELECT id FROM vouchers WHERE id = ?', p['voucher_id'])
    db.execute('DELETE FROM voucher_items WHERE voucher_id = ?', (p['voucher_id'],))
    db.execute('DELETE FROM vouchers WHERE id = ?', (p['voucher_id'],))
    return {'message': 'deleted'}


def closed_numbers(front):
    def endpoint(p):
        sql = 'SELECT number FROM closed_numbers WHERE front = ? AND date = ? AND session_id = ?'
        args = [front, p['date'], p['session_id']]
        if p.get('admin_id'):
            sql, args = sql + ' AND admin_id = ?', args + [p['admin_id']]
        return {'data': rows(sql, *args)}
    return endpoint


def get_sub_users(p):
    agent = found('SELECT active, admin_id FROM agents WHERE id = ?', p['parent_user_id'])
    session = db.execute('SELECT name, active FROM sessions WHERE id = ?', (p.get('session_id'),)).fetchone()
    sql = """SELECT u.id, u.display_id, u.username, u.password, u.commission_rate, u.parent_user_id,
      COALESCE((SELECT SUM(i.amount) FROM vouchers v JOIN voucher_items i ON i.voucher_id = v.id
        WHERE v.sub_user_id = u.id AND (v.session_id = ? OR ? IS NULL)), 0) AS total_sales
      FROM sub_users u WHERE u.parent_user_id = ? AND u.creator_sub_user_id IS ? ORDER BY u.id"""
    data = rows(sql, p.get('session_id'), p.get('session_id'), p['parent_user_id'], p.get('creator_sub_user_id'))
    for u in data:
        u['commission_amount'] = u['total_sales'] * u['commission_rate'] / 100
        u['net_amount'] = u['total_sales'] - u['commission_amount']
    return {'data': data, 'session_name': session['name'] if session else '',
            'session_active': bool(session and session['active']), 'account_active': bool(agent['active'])}


def update_sub_user(p):
    found('SELECT id FROM sub_users WHERE id = ?', p['id'])
    db.execute('UPDATE sub_users SET username = ?, password = ?, commission_rate = ? WHERE id = ?',
               (p['username'], p['password'], float(p['commission_rate']), p['id']))
    return {'message': 'updated'}


def delete_sub_user(p):
    found('SELECT id FROM sub_users WHERE id = ?', p['id'])
    db.execute('DELETE FROM sub_users WHERE id = ?', (p['id'],))
    return {'message': 'deleted'}


def save_voucher(p):
    found('SELECT id FROM sub_users WHERE id = ?', p['sub_user_id'])
    items = json.loads(p['items'])
    if not items:
        raise Refused('no items')
    no = db.execute('SELECT COALESCE(MAX(voucher_no), 0) + 1 FROM vouchers WHERE sub_user_id = ? AND session_id = ?',
                    (p['sub_user_id'], p['session_id'])).fetchone()[0]
    cur = db.execute('INSERT INTO vouchers (sub_user_id, parent_user_id, session_id, voucher_no, created_at) VALUES (?, ?, ?, ?, ?)',
                     (p['sub_user_id'], p['parent_user_id'], p['session_id'], no, datetime.now().strftime('%Y-%m-%d %H:%M:%S')))
    db.executemany('INSERT INTO voucher_items VALUES (?, ?, ?)', [(cur.lastrowid, i['number'], int(i['amount'])) for i in items])
    return {'voucher_id': cur.lastrowid, 'voucher_no': no}


def get_voucher_details(p):
    found('SELECT id FROM vouchers WHERE id = ?', p['voucher_id'])
    return {'data': rows('SELECT number, amount FROM voucher_items WHERE voucher_id = ?', p['voucher_id'])}


def get_combined_numbers(p):
    sql, args = session_filter(p, 'SELECT i.number, SUM(i.amount) AS amount FROM vouchers v JOIN voucher_items i '
                                  'ON i.voucher_id = v.id WHERE v.sub_user_id = ?', [p['sub_user_id']])
    data = rows(sql + ' GROUP BY i.number ORDER BY i.number', *args)
    return {'data': data, 'total_amount': sum(n['amount'] for n in data)}


def get_range_summary(p):
    rate = found('SELECT commission_rate FROM sub_users WHERE id = ?', p['sub_user_id'])['commission_rate']
    data = rows("""SELECT date(v.created_at) AS date, SUM(i.amount) AS total_sales FROM vouchers v
      JOIN voucher_items i ON i.voucher_id = v.id WHERE v.sub_user_id = ? AND v.parent_user_id = ?
      AND date(v.created_at) BETWEEN ? AND ? GROUP BY date(v.created_at) ORDER BY 1""",
                p['sub_user_id'], p['user_id'], p['start_date'], p['end_date'])
    for day in data:
        day['commission_amount'] = day['total_sales'] * rate / 100
        day['net_amount'] = day['total_sales'] - day['commission_amount']
    return {'data': data}


ENDPOINTS = {f.__name__ + '.php': f for f in (search_vouchers, get_vouchers, delete_voucher, get_sub_users, update_sub_user,
                                               delete_sub_user, save_voucher, get_voucher_details, get_combined_numbers,
                                               get_range_summary)}
ENDPOINTS['get_closed_numbers.php'] = closed_numbers(0)
ENDPOINTS['get_front_numbers.php'] = closed_numbers(1)


class Handler(BaseHTTPRequestHandler):
    def answer(self, params):
        url = urlparse(self.path)
        endpoint = ENDPOINTS.get(url.path.removeprefix('/backend/'))
        if endpoint is None:
            self.send_error(404)
            return
        params.update(parse_qsl(url.query))
        try:
            reply = {'status': 'success', **endpoint(params)}
            db.commit()
        except Refused as e:
            reply = {'status': 'error', 'message': str(e)}
        except (KeyError, ValueError) as e:
            reply = {'status': 'error', 'message': 'bad or missing parameter: %s' % e}
        body = json.dumps(reply, ensure_ascii=False).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.answer({})

    def do_POST(self):
        length = int(self.headers.get('Content-Length', 0))
        self.answer(dict(parse_qsl(self.rfile.read(length).decode())))


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8088
    print('backend stand-in on http://127.0.0.1:%d/backend/' % port)
    HTTPServer(('127.0.0.1', port), Handler).serve_forever()
